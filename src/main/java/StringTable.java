/*
 * Loads up to 102 UTF strings from the /English.bin resource into a static array, expanding @
 * markers in each one as it is read. resetStrings allocates the array and must run before
 * loadStrings. During expansion, @+ and @- are first turned into @P or @N depending on
 * GameCanvas.swapSoftkeys, and then each marker in the table is replaced by its text, going from
 * the last entry to the first.
 */
import java.io.DataInputStream;

public final class StringTable
{

    /**
     * Marker and replacement pairs; an entry whose text is null is skipped, so its marker stays in
     * the string.
     */
    public static final String[][] replacements =
    {
        { "@F", "5" },
        { "@U", "2" },
        { "@D", "8" },
        { "@L", "4" },
        { "@R", "6" },
        { "@V", "0-1-6" },
        { "@O", " - \n" },
        { "@E", "" },
        { "@W", null },
        { "@C", "\u00a9" },
        { "@P", "Left softkey" },
        { "@N", "Right softkey" }
    };
    public static String[] strings;
    /**
     * This counts the valid entries, so the next loadStrings knows how many old slots to clear.
     */
    private static int stringCount;

    public static final void resetStrings()
    {
        strings = new String[102];
        stringCount = 0;
    }

    private static final String expandMarkers(String p_string)
    {
        StringBuffer string;
        // Empty input becomes a single space, so every loaded string is non-empty.
        if ((string = new StringBuffer(p_string)).length() == 0)
        {
            string.append(" ");
        }
        int index = 0;
        while ((index = string.toString().indexOf("@+", index)) >= 0)
        { // Hard code processing of @+ so that it uses @P or @N as appropriate
            string.delete(index, index + 2);
            string.insert(index, GameCanvas.swapSoftkeys ? "@N" : "@P");
            // The search resumes one past the inserted marker.
            index++;
        } // end while
        index = 0;
        while ((index = string.toString().indexOf("@-", index)) >= 0)
        { // Hard code processing of @- so that it uses the opposite of @P or @N as appropriate
            string.delete(index, index + 2);
            string.insert(index, GameCanvas.swapSoftkeys ? "@P" : "@N");
            index++;
        } // end while
        // Because the loop runs backward, @P and @N are expanded before the entries above them;
        // with swapSoftkeys false, "@+" becomes "@P" and then "Left softkey".
        for (int markerIndex = replacements.length - 1; markerIndex >= 0; markerIndex--)
        {
            if (replacements[markerIndex][1] != null)
            {
                int oldIndex = 0;
                while ((oldIndex = string.toString().indexOf(replacements[markerIndex][0], oldIndex)) >= 0)
                {
                    string.delete(oldIndex, oldIndex + replacements[markerIndex][0].length());
                    string.insert(oldIndex, replacements[markerIndex][1]);
                    // Search resumes after the inserted text.
                    oldIndex += replacements[markerIndex][1].length();
                } // end while
            } // end if
        } // For markerIndex

        return string.toString();
    }

    public static final void loadStrings()
    {
        // Old strings are nulled before System.gc so their memory can be reclaimed before the new
        // ones are read.
        int position = stringCount;
        stringCount = 0;
        for (int positionIndex = 0; positionIndex < position; positionIndex++)
        {
            strings[positionIndex] = null;
        }
        System.gc();
        DataInputStream stringsInput = null;
        try
        {
            stringsInput = new DataInputStream(GameCanvas.midlet.getClass().getResourceAsStream("/English.bin"));
            // The count comes from a leading short and is capped at the array's size of 102.
            stringCount = stringsInput.readShort();
            if (stringCount > 102)
            {
                stringCount = 102;
            }
            for (int stringIndex = 0; stringIndex < stringCount; stringIndex++)
            {
                strings[stringIndex] = expandMarkers(stringsInput.readUTF());
            }
        }
        catch (Exception e)
        {
            // On a read error stringCount keeps the header value, so entries after the failure
            // point stay null.
            return;
        }
        finally
        {
            if (stringsInput != null)
            {
                try
                {
                    stringsInput.close();
                }
                catch (Exception ignore)
                {
                }
            }
        }
    }
}
