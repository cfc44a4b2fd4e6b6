package ISPack.ISUtil;

import ISPack.CImageServer;

/**
 * This class provides file writing functionality.
 * It writes different formated error messages into the log file
 * depending upon the error type code.
 */

public class JPISErrorLog implements JPISConstants, JPISErrors
{
	/**
	 * Constructor for JPISErrorLog.
	 */
	public JPISErrorLog(boolean MT_Function)
	{
	}

	/**
	 * Method WriteJava.
	 * @param ErrType : Type of Error
	 * @param ErrCode : Code of Error
	 * @param FuncName : Name of method or function generating the Error
	 * @param ErrMessage : Error Message
	 */
	public void WriteJava(int ErrType,int ErrCode,String FuncName,String ErrMessage)
	{
		String Message=new String("");
		// Warnings carry no error code and set no shared error state; only the function name and
		// message are logged.
		if(ErrType==JP_IS_ERR_WARN)//For process warning
		{
			Message=new String(FuncName+"\r\n"+ErrMessage+"\r\n");
		}
		else if(ErrType==JP_IS_ERR_SERVER)//For IS errors
		{
			// Codes of 60000 and above are labelled internal server errors, lower ones system
			// errors.
			if((ErrCode)>=60000)
				Message=new String("Server Error Internal "+Integer.toString(ErrCode)+" in "+FuncName+"\r\n"+ErrMessage+"\r\n");
			else
				Message=new String("System Error "+Integer.toString(ErrCode)+" in "+FuncName+"\r\n"+ErrMessage+"\r\n");
			// Records the code in the shared CImageServer.oExcep so callers can read the last
			// error.
			CImageServer.oExcep.m_nError = ErrCode;

		}
		else if(ErrType==JP_IS_ERR_GENERAL)//For non-process functions
		{
			Message=new String("General Error "+Integer.toString(ErrCode)+" in "+FuncName+"\r\n"+ErrMessage+"\r\n");
			CImageServer.oExcep.m_nError = ErrCode;
		}
		else if (ErrType==JP_IS_ERR_JTS)					//For JTS errors
		{
			Message=new String("JTS Error "+Integer.toString(ErrCode)+" in "+FuncName+"\r\n"+ErrMessage+"\r\n");
		}
		else if(ErrType==JP_IS_ERR_SMS)//For sms errors
		{

			// Any SMS code except -1 overrides the return code with -6000; for -1 the existing
			// code is kept.
			if(ErrCode!=-1)
				CImageServer.oRetVal.m_nErrorCode=-6000;

			// The logged SMS text comes from the shared oRetVal message, not from ErrMessage.
			if(CImageServer.oRetVal.m_strErrorMessage==null)
				{
				CImageServer.oRetVal.m_strErrorMessage="Unknown Error";
				}
			else
			{
				CImageServer.oRetVal.m_strErrorMessage=CImageServer.oRetVal.m_strErrorMessage.trim();
				// A message starting with "null" together with code -1 is replaced by the
				// lost-connection text.
				if(CImageServer.oRetVal.m_strErrorMessage.length()>=4 && CImageServer.oRetVal.m_strErrorMessage.substring(0,4).equals("null") && ErrCode==-1)
				{
					CImageServer.oRetVal.m_strErrorMessage="Connection with SMS Server has been lost. Please try this operation again. If problem persists then refresh your connection.";
				}

			}

			Message=new String("SMS Error "+Integer.toString(ErrCode)+" in "+FuncName+"\r\n"+CImageServer.oRetVal.m_strErrorMessage+"\r\n");
		}
		else //JP_IS_ERR_DOS -- for IS only, process can only have warning
		{
			Message=new String("DOS Error "+Integer.toString(ErrCode)+" in "+FuncName+"\r\n"+ErrMessage+"\r\n");
			// Every unmatched error type lands here and sets the return code to -7000.
			CImageServer.oRetVal.m_nErrorCode=-7000;
		}
		// The log target depends on the cabinet name set by the current thread.
		CImageServer.writeErrorLog(JPISCabinetName.getCabinetName(),Message);		// writing to the error log
	}

	/**
	 * Method WriteJava_MT
	 * Special Method added for Multi-Threading Support
	 * Writes to the Log File
	 *
	 * @param ErrType : Type of Error
	 * @param ErrCode : Code of Error
	 * @param FuncName : Name of method or function generating the Error
	 * @param ErrMessage : Error Message
	 */
	public void WriteJava_MT(int ErrType,int ErrCode,String FuncName,String ErrMessage) throws JPISException
	{
		// Unlike WriteJava, this variant changes no shared CImageServer state and logs ErrMessage
		// itself.
		String Message=new String("");
		if(ErrType==JP_IS_ERR_WARN)//For process warning
		{
			Message=new String(FuncName+"\r\n"+ErrMessage+"\r\n");
		}
		else if(ErrType==JP_IS_ERR_SERVER)//For IS errors
		{
			if((ErrCode)>=60000)
				Message=new String("Server Error Internal "+Integer.toString(ErrCode)+" in "+FuncName+"\r\n"+ErrMessage+"\r\n");
			else
				Message=new String("System Error "+Integer.toString(ErrCode)+" in "+FuncName+"\r\n"+ErrMessage+"\r\n");
		}
		else if(ErrType==JP_IS_ERR_GENERAL)//For non-process functions
		{
			Message=new String("General Error "+Integer.toString(ErrCode)+" in "+FuncName+"\r\n"+ErrMessage+"\r\n");
		}
		else if (ErrType==JP_IS_ERR_JTS)					//For JTS errors
		{
			Message=new String("JTS Error "+Integer.toString(ErrCode)+" in "+FuncName+"\r\n"+ErrMessage+"\r\n");
		}
		else if(ErrType==JP_IS_ERR_SMS)//For sms errors
		{
			if(ErrMessage==null)
				{
				ErrMessage="Unknown Error";
				}
			else
			{
				ErrMessage=ErrMessage.trim();
				if(ErrMessage.length()>=4 && ErrMessage.substring(0,4).equals("null") && ErrCode==-1)
				{
					ErrMessage="Connection with SMS Server has been lost. Please try this operation again. If problem persists then refresh your connection.";
				}

			}

			Message=new String("SMS Error "+Integer.toString(ErrCode)+" in "+FuncName+"\r\n"+ErrMessage+"\r\n");
		}
		else //JP_IS_ERR_DOS -- for IS only, process can only have warning
		{
			Message=new String("DOS Error "+Integer.toString(ErrCode)+" in "+FuncName+"\r\n"+ErrMessage+"\r\n");
		}
		CImageServer.writeErrorLog(JPISCabinetName.getCabinetName(),Message);		// writing to the error log


	}

	/**
	 * Method WriteJava_MT
	 * Special Method added for Multi-Threading Support
	 * Writes to the Log File together with the given exception
	 *
	 * @param ErrType : Type of Error
	 * @param ErrCode : Code of Error
	 * @param FuncName : Name of method or function generating the Error
	 * @param ErrMessage : Error Message
	 * @param e : generating the Exception
	 */
	public void WriteJava_MT(int ErrType,int ErrCode,String FuncName,String ErrMessage, Throwable e) throws JPISException
	{
		String Message=new String("");
		if(ErrType==JP_IS_ERR_WARN)//For process warning
		{
			// No trailing line break here, since the exception is passed to the writer separately.
			Message=new String(FuncName+"\r\n"+ErrMessage);
		}
		else if(ErrType==JP_IS_ERR_SERVER)//For IS errors
		{
			if((ErrCode)>=60000)
				Message=new String("Server Error Internal "+Integer.toString(ErrCode)+" in "+FuncName+"\r\n"+ErrMessage);
			else
				Message=new String("System Error "+Integer.toString(ErrCode)+" in "+FuncName+"\r\n"+ErrMessage);
		}
		else if(ErrType==JP_IS_ERR_GENERAL)//For non-process functions
		{
			Message=new String("General Error "+Integer.toString(ErrCode)+" in "+FuncName+"\r\n"+ErrMessage);
		}
		else if (ErrType==JP_IS_ERR_JTS)					//For JTS errors
		{
			Message=new String("JTS Error "+Integer.toString(ErrCode)+" in "+FuncName+"\r\n"+ErrMessage);
		}
		else if(ErrType==JP_IS_ERR_SMS)//For sms errors
		{
			if(ErrMessage==null)
				{
				ErrMessage="Unknown Error";
				}
			else
			{
				// Keeps only the text after the last colon, e.g. "a.b.C: null" becomes " null", so
				// the "null" check below can match.
				ErrMessage=(ErrMessage.lastIndexOf(":")!=-1) ?
						ErrMessage.substring(ErrMessage.lastIndexOf(":")+1):ErrMessage;
				ErrMessage=ErrMessage.trim();
				if(ErrMessage.length()>=4 && ErrMessage.substring(0,4).equals("null") && ErrCode==-1)
				{
					ErrMessage="Connection with SMS Server has been lost. Please try this operation again. If problem persists then refresh your connection.";
				}

			}

			Message=new String("SMS Error "+Integer.toString(ErrCode)+" in "+FuncName+"\r\n"+ErrMessage);
		}
		else //JP_IS_ERR_DOS -- for IS only, process can only have warning
		{
			Message=new String("DOS Error "+Integer.toString(ErrCode)+" in "+FuncName+"\r\n"+ErrMessage);
		}
		CImageServer.writeErrorLog(JPISCabinetName.getCabinetName(),Message,e);		// writing to the error log


	}
}
