/*
 * Decodes percent escapes byte by byte: each %XY becomes the single char with code 0xXY, and every
 * other byte is copied as a char.
 */
package lib.custom.net;

public class URLDecoder
{
    public static String decode(String str)
    {
        StringBuilder sb = new StringBuilder();
        byte[] bytes = str.getBytes();
        for (int i = 0; i < bytes.length; i++)
        {
            final int b = bytes[i];
            // Needs two bytes after the percent sign, so a '%' in the last two positions is copied
            // literally; "a%41b" gives "aAb".
            if (b == '%' && i < bytes.length - 2)
            {
                int b1 = bytes[i + 1];
                int b2 = bytes[i + 2];
                final char c = hex2char(b1, b2);
                sb.append(c);
                i += 2;
            }
            else
            {
                sb.append((char) b);
            }
        }
        return new String(sb);
    }

    private static char hex2char(int h, int l)
    {
        return (char) ((hex2int(h) << 4) | (hex2int(l)));
    }

    private static int hex2int(final int b)
    {
        return b >= 'a' ? b - 'a' + 10 : b >= 'A' ? b - 'A' + 10 : b - '0';
    }
}
