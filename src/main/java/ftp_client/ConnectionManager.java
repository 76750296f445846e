/*
 * Persists the saved connection list as one object in the file "ftp.data" through Misc, and adds
 * or replaces entries while refusing duplicates by equals.
 */
package ftp_client;

import java.util.ArrayList;

public class ConnectionManager{
    private static final String fileName = "ftp.data";
    public static ArrayList<FTPInfo> readFTPInfos()
    {
        return (ArrayList<FTPInfo>)Misc.readObjectFromFile(fileName);
    }
    public static boolean writeFTPInfos(ArrayList<FTPInfo> ftps)
    {
        return Misc.writeFileFromObject(fileName, ftps);
    }
    public static boolean addFTPInfo(ArrayList<FTPInfo> fis,FTPInfo fi)
    {
        for(FTPInfo f: fis)
            if(f.equals(fi))
                return false;
        fis.add(fi);
        return true;
    }
    public static boolean changeFTPInfo(ArrayList<FTPInfo> fis,int idx,FTPInfo fi)
    {
        if(idx<0 || idx >= fis.size())return false;
        // Any equal entry, including the one at idx, makes this return false and leave the list
        // unchanged.
        for(FTPInfo f: fis)
            if(f.equals(fi))
                return false;
        fis.remove(idx);
        fis.add(idx,fi);
        return true;
    }
}
