/**
 * Checked exception holding an error code and a user-facing description; getMessage returns only
 * the description.
 */
class AutoUpdateException extends Exception{

	
	private String sErrorCode; 
	
	private String sErrorDesc; 
	
	public AutoUpdateException(String sCode, String sDesc){
		sErrorCode = sCode;
		sErrorDesc = sDesc;
	}
	
	public String getErrorCode(){
		return sErrorCode;
	}
	
	public String getErrorDesc(){
		return sErrorDesc;
	}
    public String getMessage(){
    	return sErrorDesc;
    }
}
