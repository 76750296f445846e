package ftp_client;

/**
 * Class for string tokenizers, supporting <code>nextToken</code> and
 * <code>getRemainingText</code>. The split string must be a regex compatible
 * with Java.
 */
public class MStringTokenizer {

	String split_string, splt[];
	int idx;

	/**
	 * Creates a new string tokenized.
	 *
	 * @param base_string
	 * @param split_string
	 */
	public MStringTokenizer(String base_string, String split_string) {
		this.split_string = split_string;
		this.splt = base_string.split(split_string);
		idx = 0;
	}

	/**
	 * Returns the next token.
	 * 
	 * @return the next token from the source string.
	 * @throws Exception
	 */
	public String nextToken() throws Exception {
		// Consecutive separators leave empty entries: "a  b" split on " " gives ["a", "", "b"].
		// Past the last token this throws ArrayIndexOutOfBoundsException.
		while (idx < splt.length && splt[idx].isEmpty())
			// to account for two split-strings later
			idx++;
		return splt[idx++];
	}

	/**
	 * Returns the remaining text.
	 * 
	 * @return the whole remaining text, not including the split-strings before
	 *         and after.
	 */
	public String getRemainingText() {
		if (idx >= splt.length) {
			return "";
		}

		String str = "";

		for (int i = idx; i < splt.length; i++) {
			// The separator is put back literally and substring(1) then drops one character. With
			// " ", "CWD my dir" after one nextToken gives "my dir".
			str += split_string + splt[i];
		}

		// at this point, there's a split string before every token
		// removing the leading character
		str = str.substring(1);

		return str;
	}

}
