/*
 * cutString slices from the first begin up to the last last, keeping begin and dropping last, with
 * a missing marker falling back to that end of the string. cleanHtml copies only the text between
 * tags, turning br tags into newlines unless formatText is set. Example: "a<b>c" gives "ac".
 */
package lib.custom.util;

public class StringUtil {
	public static String cutString(String input, String begin, String last) {
		int b = input.indexOf(begin);
		if (b == -1)
			b = 0;
		int e = input.lastIndexOf(last);
		if (e == -1)
			e = input.length();
		return input.substring(b, e);
	}

	public static String cleanHtml(String html) {
		return cleanHtml(html, false);
	}

	public static String cleanHtml(String html, boolean formatText) {
		if (!formatText)
			html = html.replaceAll("(?i)</?\\s*br\\s*/?>", "\n");

		StringBuilder sb = new StringBuilder();
		int s = 0, e = -1, l = html.length();
		while ((s = html.indexOf("<", s)) != -1) {
			sb.append(html.substring(e + 1, s));
			e = html.indexOf(">", s);
			if (e == -1) {
				// An unclosed '<' sets e to l - 1, so the final append adds nothing and the text
				// from that '<' on is dropped.
				e += l;
				break;
			}
			s = e;
		}

		sb.append(html.substring(e + 1, l));
		return new String(sb);
	}
}
