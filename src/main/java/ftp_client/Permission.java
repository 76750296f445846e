/*
 * Holds a permission string of owner, group and other read/write/exec flags, and reads or sets one
 * flag by its index.
 */
package ftp_client;

public class Permission {

	String permission;
	
	public static final byte	OWNER_READ	=0,
								OWNER_WRITE	=1,
								OWNER_EXEC	=2,
								GROUP_READ	=3,
								GROUP_WRITE	=4,
								GROUP_EXEC	=5,
								OTHER_READ	=6,
								OTHER_WRITE	=7,
								OTHER_EXEC	=8;
	private static final String rwxn		="rwx-";
	
							
	public Permission(String permission){
		if (permission==null)
			permission="---------";
		
		// Padding with '-' keeps indices 0 to 8 valid, so "rw" becomes "rw-------".
		while (permission.length()<9)
			permission+="-";
		
		this.permission=permission;
	}
	
	
	public boolean getPerm(byte perm){
		if (permission.charAt(perm)!='-')
			return true;
		return false;
	}
	
	public void setPerm(byte perm, boolean value) {
		// The letter comes from perm%3: GROUP_EXEC is 5, and 5%3=2 gives 'x'.
		permission= permission.substring(0, perm) 
					+ (value ? rwxn.charAt(perm%3) : '-')
					+ permission.substring(perm + 1);
	}
	
	
	

}
