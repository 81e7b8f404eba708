/*
 * Applies a downloaded update by copying every file in the download folder over the application
 * folder at the same relative path, copying the backup folder back if that fails, and then
 * deleting both folders. startUpdate must call setConstants first: it fills PATH_APP and reads
 * both folder names from XMLDB/DPSys.xml, and the copy methods rely on these fields. copyFile
 * writes DPSys.xml as text merged by UpdateUtility instead of a byte copy. On Mac it redirects
 * DeductionPro.jar into the Java folder. Failures reach callers as AutoUpdateException with
 * user-facing text.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

class UpdateDPro 
{    
    /**
     * Application folder plus download and backup folder names relative to it; null until
     * setConstants runs.
     */
    private String PATH_APP;
    private String FOLDER_DOWNLOAD;
    private String FOLDER_BACKUP;
    private String FOLDER_XMLDB = "XMLDB";
    private final String FILE_XMLSYS = "DPSys.xml";
    
    static Logger logger = Logger.getLogger(UpdateDPro.class.getName());
  
    public static void main(String[] args) throws Exception
    {
       UpdateDPro objUp = new UpdateDPro(); 
       objUp.startUpdate();                
    }
    
    public void startUpdate() throws Exception
    {
        // Outside the try, so a config read error propagates with no restore or cleanup.
        setConstants();                          
        
        try
        {                        
            copyAllFiles();                        
        }
        catch (Exception e)
        {                    	  
        	logger.error("Error while moving from staging to live ", e); 
          try
          {          	                        
          	// Copies the backup folder back over the application folder through the same copy
          	// path.
          	restoreAllFiles();
        	}
        	catch (Exception ex)
        	{
          		ex.printStackTrace();    
          		logger.error("Error while restoring previous version. ", ex);         		
          		// A failed restore skips deleteBackupDownload, leaving both folders in place, and
          		// asks the user to reinstall.
          		throw new AutoUpdateException("", 
          		"Your program has not been updated.<BR> Please reinstall and then update DeductionPro.");          		
        	} 
        	// After a successful restore both folders are removed before the retry message is
        	// thrown.
        	deleteBackupDownload();
          throw new AutoUpdateException("", 
          "Please try updating again later. <BR>Please check if the disk is full.");
        }

	// Success path: the folders are removed only after every file was copied.
	deleteBackupDownload();
    }
    
    private void setConstants() throws Exception
    { 
         
     PATH_APP = getApplicationPath();  
    
	FOLDER_XMLDB = setSeparator(FOLDER_XMLDB, File.separatorChar); 
     String sSysFile = PATH_APP + File.separator + FOLDER_XMLDB + File.separator + FILE_XMLSYS;        
     sSysFile = setSeparator(sSysFile, File.separatorChar);
                       
     // XPath Download is resolved relative to the root element and its folderName attribute is
     // taken.
     FOLDER_DOWNLOAD = getXMLAttributeValue(sSysFile, "Download", "folderName");
     FOLDER_DOWNLOAD = setSeparator(FOLDER_DOWNLOAD, File.separatorChar);
     FOLDER_BACKUP = getXMLAttributeValue(sSysFile, "Backup", "folderName");    
     FOLDER_BACKUP = setSeparator(FOLDER_BACKUP, File.separatorChar);
    }
    
    /*
     * Utility to replace / and \ with File.SeparatorChar
     */
    private String setSeparator(String sPath, char cSeparator)
    {
        // Both slash kinds become cSeparator, so the config may use either, e.g. on Windows
        // "Update/Down" gives "Update\Down".
        sPath = sPath.replace('\\', cSeparator);        
        sPath = sPath.replace('/', cSeparator);              
      return sPath;      
    }
    
    private void copyAllFiles() throws Exception
    {                        
        String sSourceFolder = PATH_APP + File.separator + FOLDER_DOWNLOAD;
        File fileSource  = new File(sSourceFolder);
        // A missing download folder throws, which startUpdate handles like any copy failure by
        // restoring from backup.
        if(!fileSource.exists()){
        	throw new AutoUpdateException("", "Staging folder does not exist" + sSourceFolder); 
        }
        copyFolder (fileSource, FOLDER_DOWNLOAD);
    }
    
    private void restoreAllFiles() throws Exception
    {        
        String sSourceFolder = PATH_APP + File.separator + FOLDER_BACKUP;
        File fileSource  = new File(sSourceFolder);
        if(!fileSource.exists()){
         throw new AutoUpdateException("", "Backup folder does not exist"); 
        }
        copyFolder (fileSource, FOLDER_BACKUP);
    }       
     
    /**
     * Walks the tree depth first, passing the top-level folder name unchanged so copyFile strips
     * the same prefix at every depth. A null list() copies nothing. The first failing file aborts
     * the walk, with earlier files already copied.
     */
    private void copyFolder(File filePath, String sSourceFolder) throws Exception
    {
        File file;
        
        String[] ls = filePath.list();
        if(ls != null)
        {
            for (int intIdx=0; intIdx<ls.length; intIdx++) 
            {
                file = new File (filePath, ls[intIdx]);
                if (file.isDirectory()) 
                {
                    copyFolder(file, sSourceFolder);
                }
                else 
                {
                    copyFile(file, sSourceFolder);
                }
            }
        } 
    }    
    
    private void copyFile(File fileSource, String sSourceFolder) throws Exception
    {
        String sDPSysFile = "";
        InputStream in = new FileInputStream(fileSource);
        OutputStream out = null;
        try {
                          
        String sDestn = fileSource.getCanonicalPath();        
        // Drops as many leading characters as PATH_APP + separator + folder holds, then prefixes
        // PATH_APP: /opt/app/Download/lib/a.jar with folder Download becomes /lib/a.jar, then
        // /opt/app/lib/a.jar.
        sDestn = sDestn.substring((PATH_APP + File.separator + sSourceFolder).length()); 
        sDestn = PATH_APP + sDestn;        
        if(System.getProperty("os.name").toLowerCase().lastIndexOf("mac") !=-1){
        	if(sDestn.indexOf("DeductionPro.jar") != -1){
        		sDestn = getApplicationPath() + File.separator +"Java" + File.separator + "DeductionPro.jar";
        	}
        }
        logger.info("File---" + fileSource.getPath() + "--- Copied to " + sDestn);
          
        if ( fileSource.getName().equalsIgnoreCase(FILE_XMLSYS) )
        {
          // Built before the FileOutputStream below opens the destination, since that constructor
          // truncates the file.
          sDPSysFile = UpdateUtility.appendRecentFiles(fileSource.getPath(), sDestn);        	   
        }
           
        File fileDestn = new File(sDestn);
        
        // canWrite is also false when the file does not exist; the delete result is ignored.
        if (!fileDestn.canWrite())
	{
		 fileDestn.delete();
		 fileDestn = new File(sDestn);
        }
        
        File fileParent = new File(fileDestn.getParent()); 
        if (!fileParent.exists()) {
               fileParent.mkdirs(); 
        }
        out = new FileOutputStream(fileDestn);
           
        // Non-empty merged text replaces the byte copy, written with the default charset; return
        // still runs finally but skips the closing log line.
        if(!sDPSysFile.equals("") ){
           	 out.write(sDPSysFile.getBytes()); 
                   return;       
           } 
        
        byte[] buf = new byte[1024];
           int len;
           while ((len = in.read(buf)) > 0)
           {
               out.write(buf, 0, len);                
           }
        } finally {
           // The input opened before the try is closed here even when preparing the output throws.
           in.close();
           if (out != null) out.close();
        }
	logger.info("Buffers closed successfully.."); 
    } 
    
    /**
     * Deletes children before the folder itself, recursing into subfolders. delete results are
     * ignored, so undeletable entries stay without error, and a missing folder does nothing.
     */
    private void deleteFolder(File filePath) throws Exception
    {
        File file;
        logger.info("deleting..." + filePath); 
        String[] ls = filePath.list();        
        if (ls != null) 
        {
            for (int intIdx=0; intIdx<ls.length; intIdx++) 
            {
                file = new File (filePath, ls[intIdx]);                
                if (file.isDirectory()) 
                {
                    deleteFolder(file);
                }                
			      file.delete();
            }
        } 
        filePath.delete();          
    }
    
    private void deleteBackupDownload() throws Exception
    {
    	  logger.info("I am going to delete the Backup folder now");
        deleteFolder(new File(PATH_APP + File.separator + FOLDER_BACKUP));    
        logger.info("BackUp folder deleted. Going to remove the Download folder now");
        deleteFolder(new File(PATH_APP + File.separator + FOLDER_DOWNLOAD));        
        logger.info("Download folder deleted too.");
    }    
    
    /**
     * createNewFile returns false when the marker file already exists, which throws; a newly
     * created marker is removed at JVM exit.
     */
    private void isApplicationClosed(String sFileTemp) throws Exception
    {
       File fileAppTemp  = new File(PATH_APP+File.separator + sFileTemp);
       if (fileAppTemp.createNewFile())
       {
           //The temporary file is created in the directory specified, if permitted.
           // if the file can be created, then application is closed
            fileAppTemp.deleteOnExit();
       }
       else
       {
          throw new AutoUpdateException("", "Application is running.");
       }
    }             
  
   /**
    * Off Mac, takes the URL text of UpdateDPro.class's parent, drops its first ten characters,
    * cuts at the last backslash, turns %20 into spaces and appends a separator. On Mac it returns
    * the parent of the canonical path of a relative file named after the class, which is the
    * working directory. Errors are logged and rethrown.
    */
   public String getApplicationPath() throws Exception
    {
      String path = "";
      try
      {   
      	if(System.getProperty("os.name").toLowerCase().lastIndexOf("mac") ==-1){

    	   	URL urlC = getClass().getClassLoader().getResource("UpdateDPro.class");
		   	File fileCurrName = new File(new File(urlC.toString()).getParent());
		   	logger.info("Application Path: " + fileCurrName.getPath() + " : " + fileCurrName.getPath().substring(4));
		   	String strTemp = fileCurrName.getPath().substring(10);
		   	strTemp = strTemp.substring(0, strTemp.lastIndexOf("\\") );		
		   	//corrected for folder Names including %20
		   	path = strTemp.replaceAll("%20"," ");	
		   	
		   	path += File.separator;
      	}else{
		    File fileCurrName = new File(getClass().getName());
		    File fileCurr = new File(fileCurrName.getCanonicalPath());
		    path = fileCurr.getParent();
      	}
      }
      catch (Exception e) 
      {
       e.printStackTrace();
       logger.error("Exception in DProUtility.getApplicationPath() : " + e.getMessage());
       throw e;
      }
      
     return path;            
    }
   /*util function used in order to read specific element in xml file*/
   private String getXMLAttributeValue(String sFileName, String sNodeName, String sAttributeName) throws Exception
   {   	
   	String sSysFile = readFile(sFileName);
    Document docSysFile = UpdateUtility.parseXml(sSysFile);
	Node nodeRoot = docSysFile.getDocumentElement();
    Node nodeSingle;
    // An empty node name selects the root itself; otherwise XPath runs relative to the root, and
    // the first value of the attribute list is returned.
    if(sNodeName.equals("")){
		nodeSingle = nodeRoot;
    } else {
        nodeSingle = XPathAPI.selectSingleNode(nodeRoot, sNodeName);    
    }
    return (String) UpdateUtility.getAttributeValue(nodeSingle, sAttributeName).get(0);
    
   }
   /* readFile: Needed to read configuration and other files to set values*/
   private String readFile(String sFileName) throws Exception
   {
       	
		// A trimmed name starting with http: is fetched as a URL; anything else is read as a local
		// file.
		StringBuffer sb = new StringBuffer();
		BufferedReader in; 
		
		//if sFileName starts with http; then read from InternetResource
        if(sFileName.trim().startsWith("http:")) {
            URL  url = new URL(sFileName);
            in = new BufferedReader(new InputStreamReader(url.openStream()));
		} else {
            File fileSource = new File(sFileName);
           	in = new BufferedReader(new FileReader(fileSource));
       	}
                
		String line;
		try {
		// Lines are joined without separators, so the result is the content on one line.
		while((line = in.readLine()) != null)
		{
			sb.append(line);
		}
		} finally {
		in.close();
		}
		return sb.toString();
   }
}
