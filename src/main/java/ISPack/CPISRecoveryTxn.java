/*
 * Recovers site and volume-block records in a cabinet. It reads their details through
 * CPISIOInterface and writes them to the Transaction Server through JtsImgSrvr calls. RecoverSite
 * and RecoverVolBlock use the shared CImageServer.JtsIsrvr connection, log through
 * CPISGeneral.ErrorLog and throw the static CImageServer.oExcep. The _MT variants either open
 * their own connection (from the JNDI settings, or from an address and port) or wrap a caller's
 * JtsConnection; they close only connections they opened and throw a new JPISException carrying
 * the code and message. Volume-block recovery runs in a fixed order: read the block file, read its
 * document string, register the block, then send the documents in comma-aligned pieces of at most
 * 255 characters, two per call.
 */
package ISPack;

import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISFileParams;
import ISPack.ISUtil.JPISGetDocString;
import ISPack.ISUtil.JPISRecoverSite;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

/**
 * Holds only static methods; the class cannot be instantiated because its one constructor is
 * private.
 */
public class CPISRecoveryTxn implements JPISErrors, JPISConstants
{
	private CPISRecoveryTxn()
	{
		//	Private Constructor Explicitly Declared
	}
	
	/**
	 * Reads the site's record through CPISIOInterface.ISRecoverSite using the given id, address
	 * and port, writes it to the cabinet with NGOISRecoverSite, and returns the recovered name in
	 * SiteName.value. The shared connection must already be open. Every failure is logged before
	 * CImageServer.oExcep is thrown.
	 */
	protected static void RecoverSite(String cabinetName, short SiteId, String SiteAddress, short PortId, JPDBString SiteName) throws JPISException
	{
		JPISRecoverSite		oSiteInfo;
		JPDBInteger			oSQLStat;
		int					JtsCode;
		
		if (cabinetName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "RecoverSite", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		if (SiteId <= 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "RecoverSite", "Invalid SiteId specified");
			throw CImageServer.oExcep;
		}
		// Addresses longer than 49 characters are rejected, so a 49-character address passes and a
		// 50-character one fails.
		if ((SiteAddress == null) || (SiteAddress.length() > 49))
		{
			CPISGeneral.ErrorLog(3, -6001, "RecoverSite", "Invalid SiteAddress specified");
			throw CImageServer.oExcep;
		}
		// Rejects negative ports. Because PortId is a short, a port such as 40000 arrives as
		// -25536 and is rejected by the first test.
		if ((PortId < 0) || (PortId > 65535))
		{
			CPISGeneral.ErrorLog(3, -6001, "RecoverSite", "Invalid PortId specified");
			throw CImageServer.oExcep;
		}
		if (SiteName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "RecoverSite", "Invalid Output Parameter For SiteName:NULL specified");
			throw CImageServer.oExcep;
		}
		// The shared connection is checked after the arguments, so a bad argument is reported even
		// when the server is unreachable.
		if (!CImageServer.JtsIsrvr.getConnectionStatus())
		{
			CPISGeneral.ErrorLog(3, -6003, "RecoverSite", "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		// ISRecoverSite fills oSiteInfo with the site id, address, port and name that are then
		// sent to the server.
		oSiteInfo = new JPISRecoverSite();
		try
		{
			CPISIOInterface.ISRecoverSite(SiteId, SiteAddress, PortId, oSiteInfo);
		}
		catch (JPISException ISExcep)
		{
			// Rethrown unchanged; nothing has been written to the server at this point.
			throw ISExcep;
		}
		oSQLStat = new JPDBInteger();
		try
		{
			// The string fields are trimmed before being sent, while SiteName below receives the
			// untrimmed name.
			CImageServer.JtsIsrvr.NGOISRecoverSite(cabinetName, oSiteInfo.m_sSiteId, oSiteInfo.m_strSiteAddress.trim(), oSiteInfo.m_sPortId, oSiteInfo.m_strSiteName.trim(), oSQLStat);
			// A nonzero SQL status means the server refused the write; the status code and the
			// server's message are logged.
			if (oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2, oSQLStat.value, "RecoverSite", oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException Excep)
		{
			// Failures raised by the JtsImgSrvr call arrive as JtsException and are logged with
			// their own error code.
			JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "RecoverSite", Excep.getMessage());
			throw CImageServer.oExcep;
		}
		// Set only after the server accepted the record, so SiteName is left unchanged on every
		// failure path above.
		SiteName.value = new String(oSiteInfo.m_strSiteName);
	}
	
	/**
	 * Recovers a volume block and its documents from a block file named with an "SMS:" prefix,
	 * using the shared connection. Any step's failure ends the method, so the block record may be
	 * written while its documents are not.
	 */
	protected static void RecoverVolBlock(String	cabinetName, String	VolBlkFile) throws JPISException
	{
		JPISRecoverVolBlock	oBlkRecInfo;
		JPISFileParams		oFParams;
		JPISGetDocString	oDocString;
		JPDBInteger			oSQLStat;
		JPDBString 			Label, Path;
		// ii indexes the pieces built so far; beginIndex and endIndex bound the current
		// 255-character window over the document string.
		int					JtsCode, beginIndex = 0, endIndex, len, ii = 0;
		int					lastPosOfComma, strCount, NoOfDBStrings;
		String[]			DBString;
		String				strComma;
		JPDBShort			NoOfDocs;
		
		if (cabinetName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "RecoverVolBlock", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		// The name must be longer than four characters and start with "SMS:" in any letter case.
		// "SMS:" alone (length 4) is rejected, while "sms:a" passes.
		if ((VolBlkFile == null) || (VolBlkFile.length() <= 4) || (!VolBlkFile.substring(0, 4).equalsIgnoreCase("SMS:")))
		{
			CPISGeneral.ErrorLog(3, -6001, "RecoverVolBlock", "Invalid FileName specified");
			throw CImageServer.oExcep;
		}
		if (!CImageServer.JtsIsrvr.getConnectionStatus())
		{
			CPISGeneral.ErrorLog(3, -6003, "RecoverVolBlock", "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		if (!CPISGeneral.ValidateSMS())
		{
			throw CImageServer.oExcep;
		}
			
		oBlkRecInfo = new JPISRecoverVolBlock();
		oFParams = new JPISFileParams();
		Label = new JPDBString();
		Path = new JPDBString();
		// ISRecoverVolBlock reads the block file into oBlkRecInfo and oFParams and returns the
		// Label and Path used to read its documents. The call is outside a try, so its
		// JPISException reaches the caller directly.
		CPISIOInterface.ISRecoverVolBlock(VolBlkFile, oBlkRecInfo, oFParams, Label, Path);
		oDocString = new JPISGetDocString();
		NoOfDocs = new JPDBShort();
		try
		{
			// Reads the document entries starting at m_nDocStart, bounded by m_nFileSize. It
			// returns them as one comma-terminated string, together with the next start offset and
			// the entry count.
			CPISIOInterface.ISGetDocString(Label.value, Path.value, oFParams.m_nDocStart, oFParams.m_nFileSize, oDocString, NoOfDocs);
		}
		catch (JPISException ISExcep)
		{
			throw ISExcep;
		}
		oSQLStat = new JPDBInteger();
		try
		{
			// The block is registered before any document is sent. If this fails, the method stops
			// before any NGOISRecoverDoc call.
			CImageServer.JtsIsrvr.NGOISRecoverVolBlock(cabinetName, oFParams.m_sVolumeId, oBlkRecInfo.m_strVolumeName.trim(), oBlkRecInfo.m_sHomeSite,
														oBlkRecInfo.m_strDefVolumePath.trim(), oBlkRecInfo.m_cReplicateType, oFParams.m_sSiteId, oBlkRecInfo.m_sVolBlockSize,
														oBlkRecInfo.m_strVolBlockPath.trim(), oFParams.m_sVolBlockId, oDocString.m_nNextDocStart, oSQLStat);
			if (oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2, oSQLStat.value, "RecoverVolBlock", oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException Excep)
		{
			JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "RecoverVolBlock", Excep.getMessage());
			throw CImageServer.oExcep;
		}
		// A zero count skips document recovery entirely, leaving only the block record.
		if (NoOfDocs.value != 0)
		{
			// Split the document string into pieces of at most 255 characters, each ending at a comma
			strComma = ",";
			// len counts the characters not yet placed in a piece.
			len = oDocString.m_strDocString.length();
			endIndex = 255;
			// Every entry ends with a comma and each piece holds at least one whole entry, so there
			// are never more pieces than documents.
			NoOfDBStrings = NoOfDocs.value;
			DBString = new String[NoOfDBStrings + 1];
			while (len > 255)
			{
				// Takes the next 255 characters and cuts them back to just after the last comma,
				// so no entry is split across pieces. Example: with a 600-character string whose
				// first comma before index 255 is at index 249, piece 0 is 250 characters long,
				// beginIndex becomes 250 and len becomes 350. A second pass works the same way,
				// and once len is 255 or less the loop stops.
				DBString[ii] = oDocString.m_strDocString.substring(beginIndex, endIndex);
				lastPosOfComma = DBString[ii].lastIndexOf(strComma);
				lastPosOfComma++;
				DBString[ii] = DBString[ii].substring(0, lastPosOfComma);
				int DBStringLen = DBString[ii].length();
				beginIndex = beginIndex + DBStringLen;
				endIndex = beginIndex + 255;
				len = len - DBStringLen;
				ii++;
			}
			// The remainder, 255 characters or fewer, becomes the last piece at index ii. ii is
			// not advanced here, so it ends as the index of the last piece, one less than the
			// piece count.
			if (len > 0)
			{
				DBString[ii] = oDocString.m_strDocString.substring(beginIndex, (beginIndex + len));
			}
			// Pieces are sent two at a time; a trailing odd piece is sent alone
			strCount = 0;
			// Each pass sends pieces strCount and strCount+1 and lowers ii by two. With three
			// pieces, ii is 2: one pass sends 0 and 1, leaving ii at 0, and the block below sends
			// piece 2 alone. With two pieces, ii is 1: one pass runs, ii becomes -1, and nothing
			// more is sent.
			while(ii > 0)
			{
				try
				{
					CImageServer.JtsIsrvr.NGOISRecoverDoc(cabinetName, oFParams.m_sVolumeId, oBlkRecInfo.m_sHomeSite, oFParams.m_sSiteId, oFParams.m_sVolBlockId, DBString[strCount], DBString[strCount + 1], oSQLStat);
					if (oSQLStat.value != 0)
					{
						CPISGeneral.ErrorLog(2, oSQLStat.value, "RecoverVolBlock", oSQLStat.errorMsg);
						throw CImageServer.oExcep;
					}
				}
				catch (JtsException Excep)
				{
					JtsCode = Excep.getErrorCode();
					CPISGeneral.ErrorLog(5, JtsCode, "RecoverVolBlock", Excep.getMessage());
					throw CImageServer.oExcep;
				}
				strCount = strCount + 2;
				ii = ii - 2;
			}
			// ii is 0 here only when the piece count was odd; the last piece is sent with an empty
			// second string.
			if (ii >= 0)
			{
				try
				{
					CImageServer.JtsIsrvr.NGOISRecoverDoc(cabinetName, oFParams.m_sVolumeId, oBlkRecInfo.m_sHomeSite, oFParams.m_sSiteId, oFParams.m_sVolBlockId, DBString[strCount], "", oSQLStat);
					if (oSQLStat.value != 0)
					{
						CPISGeneral.ErrorLog(2, oSQLStat.value, "RecoverVolBlock", oSQLStat.errorMsg);
						throw CImageServer.oExcep;
					}
				}
				catch (JtsException Excep)
				{
					JtsCode = Excep.getErrorCode();
					CPISGeneral.ErrorLog(5, JtsCode, "RecoverVolBlock", Excep.getMessage());
					throw CImageServer.oExcep;
				}
			}
		}
	}

	
	/*
		Variant of RecoverSite working on its own or a given connection to the Transaction Server.
	*/
	public static void RecoverSite_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short SiteId, String SiteAddress, JPDBString SiteName) throws JPISException
	{
		JtsImgSrvr			JtsIsrvr = null;
		// True only when this method opened the connection itself. It is set after
		// NGOConnectToServer succeeds, and every close call below tests it, so a caller's
		// JtsConnection is left open.
		boolean				JtsCloseConFlag = false;
		String				message = null;
		// Encoding given to each JtsImgSrvr built in this method.
		String				ISEncoding = CImageServer.ISEncoding;
		
		try
		{
			// A live JtsConnection or a server address is required; with both null there is
			// nothing to connect through.
			if(JtsCon == null && JtsAddress == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "RecoverSite_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
				message = "RecoverSite_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}
			// PortId is used both to connect by address and in the ISRecoverSite_MT call below.
			if((PortId < 0) || (PortId > 65535))
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "RecoverSite_MT", "Invalid PortId specified for Transaction Server.", false, null);
				message = "RecoverSite_MT: Invalid Invalid PortId : " + PortId + " specified for Transaction Server.";
				throw new JPISException(-6001, message);
			}
			if (cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "RecoverSite_MT", "Invalid cabinet name specified.", false, null);
				message = "RecoverSite_MT : Invalid Cabinet Name : " + cabinetName +" specified.";
				throw new JPISException(-6001, message);
			}
			if (SiteId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "RecoverSite_MT", "Invalid SiteId specified.", false, null);
				message = "RecoverSite_MT : Invalid SiteId : " + SiteId +" specified.";
				throw new JPISException(-6001, message);
			}
			if ((SiteAddress == null) || (SiteAddress.length() > 49))
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "RecoverSite_MT", "Invalid SiteAddress specified.", false, null);
				message = "RecoverSite_MT : Invalid SiteAddress : " + SiteAddress +" specified.";
				throw new JPISException(-6001, message);
			}

			if ((PortId < 0) || (PortId > 65535))
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "RecoverSite_MT", "Invalid PortId specified.", false, null);
				message = "RecoverSite_MT : Invalid PortId : " + PortId +" specified.";
				throw new JPISException(-6001, message);
			}

			if (SiteName == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "RecoverSite", "Invalid Output Parameter For SiteName:NULL specified", false, null);
				message = "RecoverSite_MT : Invalid Output Parameter For SiteName:NULL specified";
				throw new JPISException(-6001, message);
			}
			
			// The JNDI settings in CImageServer take precedence. When IsJNDI is set, a new
			// connection is opened even if JtsCon was supplied, and JtsAddress is ignored.
			if(CImageServer.IsJNDI == true)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					// The flag is still false here, so no close is attempted for the connection
					// that failed to open.
					JtsIsrvr = null;
					CPISGeneral.ErrorLog_MT(5, JtsExcep.getErrorCode(), "RecoverSite_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
					message = "RecoverSite_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
					throw new JPISException(JtsExcep.getErrorCode(),message);
				}
			}
			else if(JtsCon == null)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					CPISGeneral.ErrorLog_MT(5, JtsExcep.getErrorCode(), "RecoverSite_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
					message = "RecoverSite_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
					throw new JPISException(JtsExcep.getErrorCode(),message);
				}
			}
			else
			{
				// Wraps the caller's connection; the flag stays false, so the connection stays
				// open after return.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}
			JPISRecoverSite		oSiteInfo = new JPISRecoverSite();
			try
			{
				// Unlike RecoverSite, a failure here closes an owned connection before rethrowing.
				CPISIOInterface.ISRecoverSite_MT(SiteId, SiteAddress, PortId, oSiteInfo);
			}
			catch (JPISException ISExcep)
			{
				if(JtsCloseConFlag == true)
				{
					JtsIsrvr.NGOCloseConnection();
				}
				throw ISExcep;
			}
			JPDBInteger oSQLStat = new JPDBInteger();
			try
			{
				JtsIsrvr.NGOISRecoverSite(cabinetName, oSiteInfo.m_sSiteId, oSiteInfo.m_strSiteAddress.trim(), oSiteInfo.m_sPortId, 
										oSiteInfo.m_strSiteName.trim(), oSQLStat);
				if (oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "RecoverSite_MT/NGOISRecoverSite", oSQLStat.errorMsg, false, null);
					message = "RecoverSite_MT/NGOISRecoverSite : " + oSQLStat.errorMsg;
					
					// The connection is closed here because the outer JPISException catch only
					// rethrows and does not close it.
					if(JtsCloseConFlag == true)
					{
						JtsIsrvr.NGOCloseConnection();
					}
					
					throw new JPISException(oSQLStat.value,oSQLStat.errorMsg);
				}
			}
			catch (JtsException Excep)
			{
				CPISGeneral.ErrorLog_MT(5, Excep.getErrorCode(), "RecoverSite_MT/NGOISRecoverSite", Excep.errorMsg, false, null, Excep);
				
				message = "RecoverSite_MT/NGOISRecoverSite : " + Excep.errorMsg;
				if(JtsCloseConFlag == true)
				{
					JtsIsrvr.NGOCloseConnection();
				}
				throw new JPISException(Excep.getErrorCode(),message);
			}
			SiteName.value = new String(oSiteInfo.m_strSiteName);
			
			// Closes only a connection this method opened.
			if(JtsCloseConFlag == true)
			{
				JtsIsrvr.NGOCloseConnection();
			}
		}
		catch(JPISException ISExcep)
		{
			// Exceptions built above have already been logged, and any owned connection has been
			// closed, so they pass through unchanged.
			throw ISExcep;
		}
		catch(Exception e)
		{
			// Any other Exception becomes a JPISException with code -1000 after an owned
			// connection is closed. JtsIsrvr is non-null whenever the flag is true, because the
			// flag is set only after a successful connect.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "RecoverSite_MT/Exception", e.getMessage(), false, null, e);
			message = "RecoverSite_MT/Exception : " + e.getMessage();
			if(JtsCloseConFlag == true)
			{
				JtsIsrvr.NGOCloseConnection();
			}
			throw new JPISException(JtsCode,message);
		}
		catch(Error er)
		{
			// Errors are handled like the Exception case: they are logged, an owned connection is
			// closed, and a JPISException with code -1000 is thrown.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "RecoverSite_MT/Error", er.getMessage(), false, null, er);
			message = "RecoverSite_MT/Error : " + er.getMessage();
			if(JtsCloseConFlag == true)
			{
				JtsIsrvr.NGOCloseConnection();
			}
			throw new JPISException(JtsCode,message);
		}
	}
	
	/**
	 * Same steps as RecoverVolBlock, but on a per-call connection chosen as in RecoverSite_MT.
	 * NGOISCheckSite first looks up the address and port stored for SiteId. The block file and the
	 * document string are then read from that site.
	 */
	public static void RecoverVolBlock_MT(	JtsConnection	JtsCon,
						String			JtsAddress,
						short			PortId,
						String			cabinetName,
						String			VolBlkFile,
						short			SiteId)throws JPISException	{
		
		JPISRecoverVolBlock	oBlkRecInfo;
		JPISFileParams		oFParams;
		JPISGetDocString	oDocString;
		JPDBInteger			oSQLStat;
		JPDBString 			Label;
		JPDBString			Path;
		int					beginIndex = 0, endIndex, len, ii = 0;
		int					lastPosOfComma, strCount, NoOfDBStrings;
		String[]			DBString;
		String				strComma;
		JPDBShort			NoOfDocs;
		JtsImgSrvr			JtsIsrvr = null;
		boolean				JtsCloseConFlag = false;
		String				message = null;
		String				ISEncoding = CImageServer.ISEncoding;

		try
		{
			if(JtsCon == null && JtsAddress == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "RecoverVolBlock_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
				
				message = "RecoverVolBlock_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}

			if((PortId < 0) || (PortId > 65535))
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "RecoverVolBlock_MT", "Invalid PortId specified for Transaction Server.", false, null);
				
				message = "RecoverVolBlock_MT: Invalid Invalid PortId : " + PortId + " specified for Transaction Server.";
				throw new JPISException(-6001, message);
			}

			if (cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "RecoverVolBlock_MT", "Invalid cabinet name specified.", false, null);
				
				message = "RecoverVolBlock_MT : Invalid Cabinet Name : " + cabinetName +" specified.";
				throw new JPISException(-6001, message);
			}
			
			// The same "SMS:" prefix rule as in RecoverVolBlock: "SMS:" alone is rejected and
			// "sms:a" passes.
			if ((VolBlkFile == null) || (VolBlkFile.length() <= 4) || (!VolBlkFile.substring(0, 4).equalsIgnoreCase("SMS:")))
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "RecoverVolBlock_MT", "Invalid FileName specified.", false, null);
				
				message = "RecoverVolBlock_MT : Invalid FileName : " + VolBlkFile +" specified.";
				throw new JPISException(-6001, message);
			}
			
			if (SiteId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "RecoverVolBlock_MT", "Invalid SiteId specified.", false, null);
				
				message = "RecoverVolBlock_MT : Invalid SiteId : " + SiteId +" specified.";
				throw new JPISException(-6001, message);
			}
			
			if(CImageServer.IsJNDI == true)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					CPISGeneral.ErrorLog_MT(5, JtsExcep.getErrorCode(), "ChangeSiteProperty_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
					
					message = "ChangeSiteProperty_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
					throw new JPISException(JtsExcep.getErrorCode(),message);
				}
			}
			else if(JtsCon == null)
			{
				try
				{				
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					CPISGeneral.ErrorLog_MT(5, JtsExcep.getErrorCode(), "ChangeSiteProperty_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
					
					message = "ChangeSiteProperty_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
					throw new JPISException(JtsExcep.getErrorCode(),message);
				}
			}
			else
			{
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}
			
			JPDBString SiteAddress = new JPDBString();
			JPDBShort oPortId = new JPDBShort();
			
			oSQLStat = new JPDBInteger();
			try
			{
				// Fills SiteAddress and oPortId from the server's record for SiteId. These values,
				// not the PortId argument, are used for the block-file and document reads; PortId
				// serves only to connect by address.
				JtsIsrvr.NGOISCheckSite(cabinetName, SiteId, SiteAddress, oPortId, oSQLStat);
				
				if(oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "RecoverVolBlock_MT/NGOISCheckSite", oSQLStat.errorMsg, false, null);
					
					message = "RecoverVolBlock_MT/NGOISCheckSite : " + oSQLStat.errorMsg;
					if(JtsCloseConFlag == true)
						JtsIsrvr.NGOCloseConnection();
						
					throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
				}
			}
			catch(JtsException Excep)
			{
				CPISGeneral.ErrorLog_MT(5, Excep.getErrorCode(), "RecoverVolBlock_MT/NGOISCheckSite", Excep.errorMsg, false, null, Excep);
				message = "RecoverVolBlock_MT/NGOISCheckSite : " + Excep.errorMsg;
				
				if(JtsCloseConFlag == true)
					JtsIsrvr.NGOCloseConnection();
				
				throw new JPISException(Excep.getErrorCode(),message);
			}

			oBlkRecInfo = new JPISRecoverVolBlock();
			oFParams = new JPISFileParams();
			Label = new JPDBString();
			Path = new JPDBString();
		
			try
			{
				// Reads the block file from the site found above, filling the same outputs as
				// ISRecoverVolBlock.
				CPISIOInterface.ISRecoverVolBlock_MT(VolBlkFile, SiteAddress.value, oPortId.value, oBlkRecInfo, oFParams, Label, Path);
			}
			catch (JPISException ISExcep)
			{
				if(JtsCloseConFlag == true)
					JtsIsrvr.NGOCloseConnection();
					
				throw ISExcep;
			}
			oDocString = new JPISGetDocString();
			NoOfDocs = new JPDBShort();
			try
			{
				CPISIOInterface.ISGetDocString_MT(SiteAddress.value, oPortId.value, Label.value, Path.value, oFParams.m_nDocStart, oFParams.m_nFileSize, oDocString, NoOfDocs);
			}
			catch (JPISException ISExcep)
			{
				if(JtsCloseConFlag == true)
					JtsIsrvr.NGOCloseConnection();
					
				throw ISExcep;
			}
			
			try
			{
				// Registration happens before any document piece is sent; if it fails, the method
				// stops with no document calls made.
				JtsIsrvr.NGOISRecoverVolBlock(cabinetName, oFParams.m_sVolumeId, oBlkRecInfo.m_strVolumeName.trim(), 
												oBlkRecInfo.m_sHomeSite, oBlkRecInfo.m_strDefVolumePath.trim(), 
												oBlkRecInfo.m_cReplicateType, oFParams.m_sSiteId, oBlkRecInfo.m_sVolBlockSize,
												oBlkRecInfo.m_strVolBlockPath.trim(), oFParams.m_sVolBlockId, 
												oDocString.m_nNextDocStart, oSQLStat);
				if (oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "RecoverVolBlock_MT /NGOISRecoverVolBlock", oSQLStat.errorMsg, false, null);
					message = "RecoverVolBlock_MT /NGOISRecoverVolBlock : " + oSQLStat.errorMsg;
					
					if(JtsCloseConFlag == true)
						JtsIsrvr.NGOCloseConnection();
					
					throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
				}
			}
			catch (JtsException Excep)
			{
				if(JtsCloseConFlag == true)
					JtsIsrvr.NGOCloseConnection();
				
				CPISGeneral.ErrorLog_MT(5, Excep.getErrorCode(), "RecoverVolBlock_MT/NGOISRecoverVolBlock", Excep.errorMsg, false, null, Excep);
				message = "RecoverVolBlock_MT/NGOISRecoverVolBlock : " +  Excep.errorMsg;
				
				throw new JPISException(Excep.getErrorCode(),message);
			}
			// The splitting into comma-aligned pieces and the paired sending below follow
			// RecoverVolBlock, including the lone odd last piece.
			if (NoOfDocs.value != 0)
			{
				// Split the document string into pieces of at most 255 characters, each ending at a comma
				strComma = ",";
				len = oDocString.m_strDocString.length();
				endIndex = 255;
				NoOfDBStrings = NoOfDocs.value;
				DBString = new String[NoOfDBStrings + 1];
				while (len > 255)
				{
					DBString[ii] = oDocString.m_strDocString.substring(beginIndex, endIndex);
					lastPosOfComma = DBString[ii].lastIndexOf(strComma);
					lastPosOfComma++;
					DBString[ii] = DBString[ii].substring(0, lastPosOfComma);
					int DBStringLen = DBString[ii].length();
					beginIndex = beginIndex + DBStringLen;
					endIndex = beginIndex + 255;
					len = len - DBStringLen;
					ii++;
				}
				if (len > 0)
				{
					DBString[ii] = oDocString.m_strDocString.substring(beginIndex, (beginIndex + len));
				}
				// Pieces are sent two at a time; a trailing odd piece is sent alone
		 		strCount = 0;
				while(ii > 0)
				{
					try
					{
						JtsIsrvr.NGOISRecoverDoc(cabinetName, oFParams.m_sVolumeId, oBlkRecInfo.m_sHomeSite, oFParams.m_sSiteId, oFParams.m_sVolBlockId, DBString[strCount], DBString[strCount + 1], oSQLStat);
						
						if (oSQLStat.value != 0)
						{
							// Closes an owned connection before throwing, since the outer
							// JPISException catch does not close it.
							if(JtsCloseConFlag == true)
								JtsIsrvr.NGOCloseConnection();
							
							CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "RecoverVolBlock_MT /NGOISRecoverDoc", oSQLStat.errorMsg, false, null);
							message = "RecoverVolBlock_MT /NGOISRecoverDoc : " + oSQLStat.errorMsg; 
							
							throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
						}
					}
					catch (JtsException Excep)
					{
						if(JtsCloseConFlag == true)
							JtsIsrvr.NGOCloseConnection();
							
						CPISGeneral.ErrorLog_MT(5, Excep.getErrorCode(), "RecoverVolBlock_MT/NGOISRecoverDoc", Excep.errorMsg, false, null, Excep);
						message = "RecoverVolBlock_MT/NGOISRecoverDoc : " + Excep.errorMsg;
						
						throw new JPISException(Excep.getErrorCode(),message);
					}
					strCount = strCount + 2;
					ii = ii - 2;
				}
				// ii is 0 only when the piece count was odd; that last piece is sent with an empty
				// second string.
				if (ii >= 0)
				{
					try
					{
						JtsIsrvr.NGOISRecoverDoc(cabinetName, oFParams.m_sVolumeId, oBlkRecInfo.m_sHomeSite, oFParams.m_sSiteId, oFParams.m_sVolBlockId, DBString[strCount], "", oSQLStat);
						if (oSQLStat.value != 0)
						{
							if(JtsCloseConFlag == true)
								JtsIsrvr.NGOCloseConnection();
										
							CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "RecoverVolBlock_MT /NGOISRecoverDoc", oSQLStat.errorMsg, false, null);
							message = "RecoverVolBlock_MT /NGOISRecoverDoc: " + oSQLStat.errorMsg;
							
							throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
						}
					}
					catch (JtsException Excep)
					{
						if(JtsCloseConFlag == true)
							JtsIsrvr.NGOCloseConnection();
										
						CPISGeneral.ErrorLog_MT(5, Excep.getErrorCode(), "RecoverVolBlock_MT/NGOISRecoverDoc", Excep.errorMsg, false, null, Excep);
						message = "RecoverVolBlock_MT/NGOISRecoverDoc : " + Excep.errorMsg;
						
						throw new JPISException(Excep.getErrorCode(),message);
					}
				}
			}			
			// Reached only after the block and all its pieces were sent; closes only a connection
			// this method opened.
			if(JtsCloseConFlag == true)
				JtsIsrvr.NGOCloseConnection();		
		}
		catch(JPISException ISExcep)
		{
			throw ISExcep;
		}
		catch(Exception e)
		{
			// As in RecoverSite_MT, an unexpected Exception or Error is logged and becomes a
			// JPISException with code -1000 after an owned connection is closed.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "RecoverVolBlock_MT/Exception", e.getMessage(), false, null, e);
			message = "RecoverVolBlock_MT/Exception : " + e.getMessage();
			
			if(JtsCloseConFlag == true)
				JtsIsrvr.NGOCloseConnection();
			
			throw new JPISException(JtsCode,message);
		}
		catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "RecoverVolBlock_MT/Error", er.getMessage(), false, null, er);
			message = "RecoverVolBlock_MT/Error : " + er.getMessage();
			
			if(JtsCloseConFlag == true)
				JtsIsrvr.NGOCloseConnection();
			
			throw new JPISException(JtsCode,message);
		}
	}
}
