/*
 * Formats error reports and writes them at debug level to CImageServer.JerrLog, picking a heading
 * from the numeric ErrType: 6 has no heading, 2 gives "Server Error Internal" for codes of 60000
 * and up or "System Error" below that, 3 gives "General Error", 5 "JTS Error", 1 "SMS Error", and
 * any other value "DOS Error". WriteJava also records the error in static fields on CImageServer
 * (oExcep.m_nError or oRetVal), and for type 1 it takes its text from oRetVal rather than from the
 * ErrMessage argument. The two WriteJava_MT overloads format the same way but write no shared
 * fields, and the five-argument one also passes a Throwable to the logger.
 */
package ISPack.ISUtil;

import ISPack.CImageServer;

public class JPISErrorLog implements JPISConstants,JPISErrors
{

	public JPISErrorLog( boolean MT_Function )
	{
		
	}

/**
 * Builds one message and logs it. Types 2 and 3 copy ErrCode into oExcep.m_nError, type 1 rewrites
 * oRetVal's message in place, and any type other than 1, 2, 3, 5 or 6 sets oRetVal.m_nErrorCode to
 * -7000. A null FuncName or ErrMessage is concatenated as the text "null".
 */
public void WriteJava( int ErrType, int ErrCode, String FuncName, String ErrMessage )
{
	String Message = new String( "" );

	if( ErrType == 6 )
	{
		Message = new String( FuncName + "\r\n" +ErrMessage + "\r\n" );
	}else if( ErrType == 2 )
	{
			// The boundary is inclusive: ErrCode 60000 gives "Server Error Internal 60000 in f",
			// while 59999 gives "System Error 59999 in f".
			if( ErrCode >= 60000 )
      	Message = new String( "Server Error Internal " + Integer.toString(ErrCode) + " in " + 
        							FuncName + "\r\n" + ErrMessage + "\r\n" );
    	else
      	Message = new String( "System Error " + Integer.toString(ErrCode) + " in " + 
        							FuncName + "\r\n" + ErrMessage + "\r\n" );	
     	CImageServer.oExcep.m_nError = ErrCode;
	}else if( ErrType == 3 )
	{
    Message = new String( "General Error " + Integer.toString(ErrCode) + " in " + 
    										FuncName + "\r\n" + ErrMessage + "\r\n" );
    CImageServer.oExcep.m_nError = ErrCode;
	}else if( ErrType == 5 )
	{
  	Message = new String( "JTS Error " + Integer.toString(ErrCode) + " in " + 
    										FuncName + "\r\n" + ErrMessage + "\r\n" );
  	
	}else if( ErrType == 1 )
	{
		// Code -1 leaves m_nErrorCode as it was; any other code overwrites it with -6000.
		if ( ErrCode != -1 )
        	CImageServer.oRetVal.m_nErrorCode = -6000;
		// The shared message is normalised before it is logged. Null becomes "Unknown Error";
		// otherwise it is trimmed, and text starting with "null" is replaced only when ErrCode is
		// -1. For example "  null " trims to "null" and is replaced with code -1, but stays "null"
		// with code 5.
		if ( CImageServer.oRetVal.m_strErrorMessage == null )				
			CImageServer.oRetVal.m_strErrorMessage = "Unknown Error";
		else
		{
			CImageServer.oRetVal.m_strErrorMessage =  CImageServer.oRetVal.m_strErrorMessage.trim();
			// Checking the length first keeps substring(0, 4) from throwing
			// StringIndexOutOfBoundsException on text shorter than four characters.
			if( CImageServer.oRetVal.m_strErrorMessage.length() >= 4 )
			{
				if( CImageServer.oRetVal.m_strErrorMessage.substring(0, 4).equals("null") )
				{
					if(ErrCode == -1) { //Communication error between client & Server.
	        			CImageServer.oRetVal.m_strErrorMessage = "Connection with SMS Server has been lost. Please try this operation again. If problem persists then refresh your connection.";
	        		}
				}
			}
		}

		// The text comes from the updated oRetVal message, so for type 1 the ErrMessage argument
		// never appears in the log.
		Message = new String( "SMS Error " + Integer.toString(ErrCode) + " in " + 
			FuncName + "\r\n" + CImageServer.oRetVal.m_strErrorMessage + "\r\n" );
	}else
	{
    Message = new String( "DOS Error " + Integer.toString(ErrCode) + " in " + 
    										FuncName + "\r\n" + ErrMessage + "\r\n" );
    CImageServer.oRetVal.m_nErrorCode = -7000;
	}

	CImageServer.JerrLog.debug(Message);
}
	
/**
 * Formats exactly like WriteJava but never writes oExcep or oRetVal. For type 1 the null, trim and
 * "null"-prefix handling is applied to the ErrMessage parameter itself.
 */
public void WriteJava_MT( int ErrType, int ErrCode, String FuncName, String ErrMessage) throws JPISException
{	
	String Message = new String( "" );

	if( ErrType == 6 )
	{
		Message = new String( FuncName + "\r\n" +ErrMessage + "\r\n" );
	}else if( ErrType == 2 )
	{
			if( ErrCode >= 60000 )
      	Message = new String( "Server Error Internal " + Integer.toString(ErrCode) + " in " + 
        							FuncName + "\r\n" + ErrMessage + "\r\n" );
    	else
      	Message = new String( "System Error " + Integer.toString(ErrCode) + " in " + 
        							FuncName + "\r\n" + ErrMessage + "\r\n" );	
	}else if( ErrType == 3 )
	{
    Message = new String( "General Error " + Integer.toString(ErrCode) + " in " + 
    										FuncName + "\r\n" + ErrMessage + "\r\n" );
	}else if( ErrType == 5 )
	{
  	Message = new String( "JTS Error " + Integer.toString(ErrCode) + " in " + 
    										FuncName + "\r\n" + ErrMessage + "\r\n" );
	}else if( ErrType == 1 )
	{
		if ( ErrMessage == null )				
			ErrMessage = "Unknown Error";
		else
		{
			ErrMessage =  ErrMessage.trim();
			if( ErrMessage.length() >= 4 )
			{
				if( ErrMessage.substring(0, 4).equals("null") )
				{
					if(ErrCode == -1) { //Communication error between client & Server.
	        			ErrMessage = "Connection with SMS Server has been lost. Please try this operation again. If problem persists then refresh your connection.";
	        		}
				}
			}
		}

		Message = new String( "SMS Error " + Integer.toString(ErrCode) + " in " + 
			FuncName + "\r\n" + ErrMessage + "\r\n" );
	}else
	{
    Message = new String( "DOS Error " + Integer.toString(ErrCode) + " in " + 
    										FuncName + "\r\n" + ErrMessage + "\r\n" );
	}

	CImageServer.JerrLog.debug(Message);
}

/**
 * Differs from the four-argument form in two ways: messages end without a trailing "\r\n", and the
 * Throwable is logged with them. For type 1 everything up to the last ':' is dropped first, so
 * "java.io.IOException: null" becomes "null", which turns into the connection-lost sentence when
 * ErrCode is -1.
 */
public void WriteJava_MT( int ErrType, int ErrCode, String FuncName, String ErrMessage, Throwable e ) throws JPISException
{	
	String Message = new String( "" );

	if( ErrType == 6 )
	{
		Message = new String( FuncName + "\r\n" +ErrMessage );
	}else if( ErrType == 2 )
	{
			if( ErrCode >= 60000 )
      	Message = new String( "Server Error Internal " + Integer.toString(ErrCode) + " in " + 
        							FuncName + "\r\n" + ErrMessage );
    	else
      	Message = new String( "System Error " + Integer.toString(ErrCode) + " in " + 
        							FuncName + "\r\n" + ErrMessage );	
	}else if( ErrType == 3 )
	{
    Message = new String( "General Error " + Integer.toString(ErrCode) + " in " + 
    										FuncName + "\r\n" + ErrMessage );
	}else if( ErrType == 5 )
	{
  	Message = new String( "JTS Error " + Integer.toString(ErrCode) + " in " + 
    										FuncName + "\r\n" + ErrMessage );
	}else if( ErrType == 1 )
	{
		if ( ErrMessage == null )				
			ErrMessage = "Unknown Error";
		else
		{
			// keep only the text after the last ':'
			ErrMessage = ErrMessage.lastIndexOf(":") != -1 ?
		        ErrMessage.substring(ErrMessage.lastIndexOf(":")+1): ErrMessage;
			
			// Trimming after the cut removes the space left behind by ": ", so the four-character
			// "null" check can still match.
			ErrMessage =  ErrMessage.trim();
			if( ErrMessage.length() >= 4 )
			{
				if( ErrMessage.substring(0, 4).equals("null") )
				{
					if(ErrCode == -1) { //Communication error between client & Server.
	        			ErrMessage = "Connection with SMS Server has been lost. Please try this operation again. If problem persists then refresh your connection.";
	        		}
				}
			}
		}

		Message = new String( "SMS Error " + Integer.toString(ErrCode) + " in " + 
			FuncName + "\r\n" + ErrMessage );
	}else
	{
    Message = new String( "DOS Error " + Integer.toString(ErrCode) + " in " + 
    										FuncName + "\r\n" + ErrMessage );
	}

	CImageServer.JerrLog.debug(Message, e);
}
}
