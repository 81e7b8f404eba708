import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;



class UpdateUtility
    {
    
	static Logger logger = Logger.getLogger (UpdateUtility.class.getName());
	
	 
 public static void main(String[] args){
	  
	 logger.info("Hello World!");
	    
 }//end of method main
    
    
    public static Document parseXml(String sString){
    // getBytes uses the platform default charset.
    ByteArrayInputStream  bais = new ByteArrayInputStream(sString.getBytes());
    Document doc = null;
    try{
        // Step 1: create a DocumentBuilderFactory
        DocumentBuilderFactory dbf =
          DocumentBuilderFactory.newInstance();

        // Step 2: create a DocumentBuilder
        dbf.setValidating(false);
        // do not resolve external entities or DTDs
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();

        // Step 3: parse the input file to get a Document object
        
        doc = db.parse(bais);
        
    } 
    catch (Exception sae) {
        sae.printStackTrace();
    }
  // Returns null if building or parsing fails.
  return doc;
}//end of method   
 public static String getFileString(String sPath) throws Exception{
	 
	String strLine="";                                     
	StringBuffer xmlText=new StringBuffer();                                             	           
	try (BufferedReader reader = new BufferedReader(new FileReader(sPath)))
	{
	   // readLine drops line breaks, so the returned text is all the lines joined with no
	   // separator.
	   while((strLine=reader.readLine())!=null){//start while loop
		 xmlText.append(strLine);
	    }//end of while loop

	}//end of try
	catch (Exception e) {
		e.printStackTrace();
		
		// Any read failure, including a missing file, is reported as AutoUpdateException.
		throw new AutoUpdateException("","Your program has not been updated.<BR> Please reinstall and then update DeductionPro.");
		
	}
	
		
	logger.info("Before returning \n"+xmlText.toString()+"after returning \n");	
	return xmlText.toString();
 }
 
 public static String appendRecentFiles(String sPath,String sDestn) throws Exception {//start of method appendRecentFiles
	 
		String strLine="";                                     
		StringBuffer xmlText=new StringBuffer();                                             	           
		try (BufferedReader reader = new BufferedReader(new FileReader(sPath)))
		{
			   while((strLine=reader.readLine())!=null){//start while loop
				 xmlText.append(strLine);
			    }//end of while loop

		}//end of try
		catch (Exception e) {
				e.printStackTrace();
				throw new AutoUpdateException("","Your program has not been updated.<BR> Please reinstall and then update DeductionPro.");
		}
			
		//get all recentFiles information from destination xml(its there current xml)
		
		String s = getFileString(sDestn);
		// The closing tag is left out by substring and appended again below; if either tag is
		// missing from the destination, indexOf returns -1 and substring throws.
		String sRecentFile = s.substring(s.indexOf("<RecentFiles>"),s.indexOf("</RecentFiles>"));
		sRecentFile = sRecentFile+"</RecentFiles>";
		
		
		String sUpdateReminder = s.substring(s.indexOf("<Update>"),s.indexOf("</Update>"));
		sUpdateReminder = sUpdateReminder+"</Update>";
		
		// Deletion stops at the last closing tag, so "</RecentFiles>" is left behind and removed
		// by the replaceAll below; the same holds for "</Update>".
		xmlText.delete(xmlText.indexOf("<RecentFiles>"),xmlText.lastIndexOf("</RecentFiles>"));
		xmlText.delete(xmlText.indexOf("<Update>"),xmlText.lastIndexOf("</Update>"));
		
		//remove </RecentFiles> and </Update> from earlier version
		
		String sTemp = xmlText.toString().replaceAll("</RecentFiles>","");
		sTemp = sTemp.replaceAll("</Update>","");
		
		//by default all updates from earlier version will be considered as accepted
		
		sTemp= sTemp.replaceAll("accepted=\"no\"","accepted=\"yes\"");
		StringBuffer sb = new StringBuffer(sTemp);
		// The destination's RecentFiles and Update blocks go in just before "</SystemRoot>"; if
		// that tag is absent, index is -1 and insert throws.
		int index = sb.indexOf("</SystemRoot>");
		sb.insert(index,sRecentFile+sUpdateReminder);
		
		return sb.toString();  
}//end of method appendRecentFiles

 
 public String getApplicationPath() throws Exception{
	 
     
     String path = "";
    
     
         try {
        	 
        	   // Any os.name containing "mac" in any case takes the else branch.
        	   if(System.getProperty("os.name").toLowerCase().lastIndexOf("mac") == -1){
        		   URL urlC= getClass().getClassLoader().getResource("UpdateUtility.class");
        		   File fileCurrName = new File(new File(urlC.toString()).getParent());
        		   logger.info("Printing Application Path: "+fileCurrName.getPath()+" : "+fileCurrName.getPath().substring(4));
        		       
        		     // Drops the first ten characters of the path, then cuts at the last
        		     // backslash, so this branch depends on backslash separators.
        		     String strTemp = fileCurrName.getPath().substring(10);
        		     strTemp = strTemp.substring(0,strTemp.lastIndexOf("\\"));
        		      logger.info("printing the actual PATH :"+strTemp);
        		      
           		    // Turns "%20" from the URL form back into spaces; the result ends with a
           		    // separator.
           		    path = strTemp.replaceAll("%20", " ");
           		    path = path+File.separator;
        	   }//end of if platform is not mac
        	    else
        	    {
                	 // Resolved against the working directory, so path is that directory, with no
                	 // trailing separator.
                	 File fileCurrName = new File(getClass().getName()); 
                   	 File fileCurr = new File(fileCurrName.getCanonicalPath());
		             path = fileCurr.getParent();
        	    
        	    }//end of else
        
         } 

     catch (Exception e){         	e.printStackTrace();
    	     logger.error("Exception in DProUtility.getApplicationPath() : "+e.getMessage());
         }//end of catch
        
         // Returns "" if anything above throws.
         return path;                       
     
    }//end of method getApplicationPath
 
 
 public static Vector getAttributeValue(Node node,String sName){
     
  Vector vAttribute= new Vector();
  Attr attr;
  try{  
         // getAttributes is null for non-element nodes, which gives an empty Vector.
         NamedNodeMap nodemp=node.getAttributes();
         //collect every attribute value with the given name
         if(nodemp!=null){
             for(int k=0;k<nodemp.getLength();k++){
                 attr = (Attr)nodemp.item(k);
                if(attr.getName().equals(sName)){
                    vAttribute.add(attr.getNodeValue());
                }
             }
         }
  }catch (Exception e){
    	     logger.error(e);
    }   
  return vAttribute;
  }//end of method getAttributeValue()	

    
    
  
    }//end of class UpdateUtility
