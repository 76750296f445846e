/*
 * Checks the client's pure helpers with no server: how a LIST line becomes an FTPFile, how a
 * permission string is padded and changed letter by letter, how the tokenizer splits, and how Misc
 * formats sizes, numbers and paths.
 */
package ftp_client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class RulesTest {

	@Test
	void listLinesBecomeFtpFiles() throws Exception {
		// The parent path "/a//b" has its doubled slash reduced, giving "/a/b/docs" and a parent
		// that ends in a slash.
		FTPFile d = new FTPFile(null, "drwxr-xr-x 1 owner group 4096 Dec 10 14:40 docs", "/a//b");
		assertTrue(d.isDirectory());
		assertEquals("/a/b/docs", d.getAbsolutePath());
		assertEquals("/a/b/", d.getParentPath());
		assertEquals("Dec 10 14:40", d.getDate());
		assertEquals("owner (group)", d.getOwnerGroup());
		// Runs of spaces between fields are skipped, while the two spaces inside the name are
		// kept.
		FTPFile f = new FTPFile(null, "-rw-r--r--   1 owner group   1234 Dec 10 14:40 my  file.txt", "/");
		assertFalse(f.isDirectory());
		assertEquals(1234, f.length());
		assertEquals("my  file.txt", f.getName());
		// A "total" header line is not a file line and must be rejected.
		assertThrows(Exception.class, () -> new FTPFile(null, "total 12", "/"));
		// a mode with one more character, as some servers list it
		FTPFile acl = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> new FTPFile(null, "-rw-r--r--+ 1 owner group 10 Dec 10 14:40 acl.txt", "/"));
		assertTrue(acl.permission.getPerm(Permission.OTHER_READ));
	}

	@Test
	void permissionsArePaddedAndSetWithTheirLetter() {
		// A short string is padded with '-' to nine characters.
		Permission p = new Permission("r-x");
		assertEquals("r-x------", p.permission);
		assertTrue(p.getPerm(Permission.OWNER_EXEC));
		assertFalse(p.getPerm(Permission.OWNER_WRITE));
		p.setPerm(Permission.GROUP_WRITE, true);
		p.setPerm(Permission.OWNER_READ, false);
		// From "r-x------", GROUP_WRITE puts 'w' at index 4 and clearing OWNER_READ puts '-' at
		// index 0.
		assertEquals("--x-w----", p.permission);
	}

	@Test
	void tokenizerSkipsRepeatedSeparatorsAndKeepsTheRest() throws Exception {
		// Repeated separators between tokens are skipped, but getRemainingText keeps the rest as
		// it is, inner double spaces included.
		MStringTokenizer tk = new MStringTokenizer("a  b c  d", " ");
		assertEquals("a", tk.nextToken());
		assertEquals("b", tk.nextToken());
		assertEquals("c  d", tk.getRemainingText());
		tk.nextToken();
		tk.nextToken();
		assertEquals("", tk.getRemainingText());
		assertThrows(Exception.class, tk::nextToken);
	}

	@Test
	void sizesNumbersAndPaths() {
		assertEquals("999 o", Misc.sizeToString(999L));
		// Steps of 1000, not 1024: 1500 / 1000 gives "1.50 Ko".
		assertEquals("1.50 Ko", Misc.sizeToString(1500L));
		// 2345678 / 1e6 is 2.345678, shown as "2.34", so the digits are cut off rather than
		// rounded, as with 1.2999 giving "1.2" below.
		assertEquals("2.34 Mo", Misc.sizeToString(2345678L));
		assertEquals("3.00 Go", Misc.sizeToString(3e9));
		assertEquals("7.00", Misc.numberToString(7, 2));
		assertEquals("1.2", Misc.numberToString(1.2999, 1));
		// Backslashes and runs of separators become a single '/', and a trailing '/' is kept.
		assertEquals("a/b/c/d/", Misc.pathBeautifulizer("a\\\\b//c\\d/\\"));
		assertEquals("/x/y/", Misc.getParentPath(new File("/x/y/z.txt")));
	}
}
