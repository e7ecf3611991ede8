/*
 * Reports errors to the error log and, when replication is on, to a replication log; splits SMS
 * paths into a volume name and a file path; builds image file names from ids written in base 36;
 * and turns site, volume block and document recovery records into fixed-width byte arrays and
 * back. ErrorLog, ReplicationLog and CloseReplicationLog work on shared state in CImageServer: the
 * current exception and return value, and the client site's replication flag and log file. The _MT
 * variants instead take the replication flag and log writer from the caller. Each
 * ConvertXToByteArray writer has a ConvertByteArrayToX reader that reads the same field widths in
 * the same order, so a width changed in one must change in the other. PrepareSitesForVolume groups
 * replica rows into site lists keyed by volume id.
 */
package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrorLog;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverSite;
import ISPack.ISUtil.JPISRecoverVolBlock;
import ISPack.ISUtil.JPISReturnValue;

import Jdts.DataObject.JPDBISSite;
import Jdts.DataObject.JPDBISVolReplica;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**General helper routines of the ImageServer client: error and replication logging,
 * SMS path handling, base 36 conversions and recovery record (de)serialization.
 */
public class CPISGeneral implements JPISConstants,JPISErrors{
	
    /** Function Declaration Section.
     * Report Errors to Log file.
     * @param ErrType        Error Type.
     * @param ErrCode        Error Code.
     * @param ErrFuncName    Error Location.
     * @param message        Additional Error Message.
     */      
    protected static synchronized  void ErrorLog(int ErrType,int ErrCode,String ErrFuncName,String message)
    {      
       
       // Trims the message and cuts it at its last period, so that one period can be appended
       // below. For example " Disk full. " becomes "Disk full" and is stored as "Disk full.". A
       // null message stays null, and the concatenations below then produce "null.".
       String strMessage = (message!=null?message.trim().endsWith(".")?message.trim().substring(0,message.trim().lastIndexOf(".")):message.trim():message);
       // Code 80 always gets this fixed move/copy text, whatever message was passed.
       if(ErrCode == 80)
       {
           strMessage = "An error occured during moving/copying files. The source file already exists at the destination path";
       }
               
       // Overwrites the shared exception and return value that callers read after a failure.
       // Because the method is static synchronized, two threads cannot interleave these two
       // assignments.
       CImageServer.oExcep = new JPISException(ErrCode,strMessage + "." );
       CImageServer.oRetVal = new JPISReturnValue(ErrType,ErrCode,ErrFuncName,strMessage + ".");

       JPISErrorLog errLog = new JPISErrorLog(false);
       errLog.WriteJava(CImageServer.oRetVal.m_nErrorType,CImageServer.oRetVal.m_nErrorCode,CImageServer.oRetVal.m_strFunctionName,CImageServer.oRetVal.m_strErrorMessage);

       // The replication log gets its copy only while the client site's replication flag is set.
       // CloseReplicationLog clears that flag.
       if (CImageServer.oClientSite.getReplicationFlag())
       {
            ReplicationLog("Error Function: "+ErrFuncName+"  : "+"Error Message: "+strMessage);        
       }
       
    }  

	/** Function Declaration Section.
     * Report Errors to Log file.
     * @param ErrType        Error Type.
     * @param ErrCode        Error Code.
     * @param ErrFuncName    Error Location.
     * @param message        Additional Error Message.
     */      
    public synchronized static void ErrorLog_MT(int ErrType,int ErrCode,String ErrFuncName,String message,boolean RepFlag,RandomAccessFile pWriter) throws JPISException
    {
		
       // Normalizes the message in the same way as ErrorLog. Unlike ErrorLog, it leaves
       // CImageServer's shared exception and return value untouched, and it takes the replication
       // flag and writer from the caller.
       String strMessage = (message!=null?message.trim().endsWith(".")?message.trim().substring(0,message.trim().lastIndexOf(".")):message.trim():message);
       if(ErrCode == 80)
       {
           strMessage = "An error occured during moving/copying files. The source file already exists at the destination path";
       }
       
       // A failure in the error log is rethrown at once, so the replication log write below is
       // skipped in that case.
       try
       {
            new JPISErrorLog(true).WriteJava_MT(ErrType,ErrCode,ErrFuncName,strMessage);
       }catch(JPISException e){
            throw e;
       }

       if (RepFlag)
       {
            ReplicationLog_MT("Error Function: "+ErrFuncName+"  : "+"Error Message: "+strMessage,pWriter);
       }

    }  

	/** Function Declaration Section.
     * Report Errors to Log file.
     * @param ErrType        Error Type.
     * @param ErrCode        Error Code.
     * @param ErrFuncName    Error Location.
     * @param message        Additional Error Message.
     */      
    public synchronized static void ErrorLog_MT(int ErrType,int ErrCode,String ErrFuncName,String message,boolean RepFlag,RandomAccessFile pWriter,Throwable e) throws JPISException
    {
		
       // Same steps as the overload above, except that the Throwable is handed on to the error log
       // with the message.
       String strMessage = (message!=null?message.trim().endsWith(".")?message.trim().substring(0,message.trim().lastIndexOf(".")):message.trim():message);
       if(ErrCode == 80)
       {
           strMessage = "An error occured during moving/copying files. The source file already exists at the destination path";
       }       
       try
       {
            new JPISErrorLog(true).WriteJava_MT(ErrType,ErrCode,ErrFuncName,strMessage,e);
       }catch(JPISException ex){
            throw ex;
       }

       if (RepFlag)
       {
            ReplicationLog_MT("Error Function: "+ErrFuncName+"  : "+"Error Message: "+strMessage,pWriter);
       }

    }  
  
	/** Function Declaration Section.  
     * Log Replication Messages.
     * @param Message : Messages.
     */  
    protected static void ReplicationLog(String Message)
    {
        // Uses the site's shared log file and writes nothing while the replication flag is off.
        RandomAccessFile pWriter = null;
        if(CImageServer.oClientSite.getReplicationFlag())
        {
            try
            {
                  pWriter = CImageServer.oClientSite.getRandomAccessFile();
		  // Seeks to the end before each write, so every message is appended even if the file
		  // pointer was moved elsewhere. RandomAccessFile.writeBytes keeps only the low byte of
		  // each character.
		  pWriter.seek(pWriter.length());
	          pWriter.writeBytes(Message+"\r\n");
            }catch(IOException e){
                JPISErrorLog errLog = new JPISErrorLog(false);
                errLog.WriteJava(4,-6012,"CPISGeneral/ReplicationLog_MT","Error in writing Message("+Message+") Replication Log :"+e.getMessage());
            }
        }
    }
   
	/** Function Declaration Section.  
     * Log Replication Messages.
     * @param Message : Messages.
     */  
    protected static void ReplicationLog_MT(String Message,RandomAccessFile pWriter) throws JPISException
    {
        // A null writer means no replication log is open, and the message is dropped.
        if (pWriter != null)
        {
            try
            {
		pWriter.seek(pWriter.length());
	        pWriter.writeBytes(Message+"\r\n");
            }catch(IOException e){
                JPISErrorLog errLog = new JPISErrorLog(true);
                errLog.WriteJava_MT(4,-6012,"CPISGeneral/ReplicationLog_MT","Error in writing Message("+Message+") Replication Log :"+e.getMessage());
            }
        }
    }
 
    /** Function Declaration Section.
     *  Close Creation/Deletion of Volume Replication Log file.
     */   
    protected static void CloseReplicationLog()
    {
        if(CImageServer.oClientSite.getReplicationFlag())
        {
                // The flag is cleared before the file is closed, so later ErrorLog and
                // ReplicationLog calls skip the file even if the close fails.
                CImageServer.oClientSite.setReplicationFlag(false);
                try{
                	CImageServer.oClientSite.closeRandomAccessFile();
                }catch(IOException e)
                {
                        JPISErrorLog errLog = new JPISErrorLog(false);
                        errLog.WriteJava(4,-6012,"CPISGeneral/CloseReplicationLog","Error in closing the Replication Log. "+e.getMessage());
                }  
        }
    }

    /** Function Declaration Section.
     *  Close Creation/Deletion of Volume Replication Log file.
     */   
    protected static void CloseReplicationLog_MT(RandomAccessFile pWriter) throws JPISException
    {
        if (pWriter != null)
        {
                try{
					    // A close failure is reported through the thread-safe error log and is
					    // then rethrown only if that logging itself throws.
					    pWriter.close();
                }catch(IOException e)
                {
                        JPISErrorLog errLog = new JPISErrorLog(true);
                        errLog.WriteJava_MT(4,-6012,"CPISGeneral/CloseReplicationLog_MT","Error in closing the Replication Log. "+e.getMessage());
				}
				pWriter = null;
        }
    }
    
    /**Function Declaration Section.
     * To Check and Convert for Valid SMS Path.
     * @param  SMSPath          SMS Path.
     * @param  VolumeName       Volume Name.
     * @param  FilePath         Path to file.
     */     
    protected static int ProcessSMSPath(String SMSPath,JPDBString VolumeName,JPDBString FilePath)
    {       
       // Example: "sms:VOL\dir\a.tif" has its first backslash after the prefix at 7, so
       // FileNameIndex is 8. VolumeName becomes "VOL" and FilePath becomes "dir\a.tif\" after the
       // step below. "sms:VOL" has no backslash, so VolumeName is "VOL" and FilePath ends up
       // empty. A path shorter than 4 characters makes substring throw.
       int len = SMSPath.length();
       int pos = 0;
       int FileNameIndex = 0;
	   
	   //first 4 char are the sms: 
       FileNameIndex =SMSPath.indexOf("\\",4) + 1; 

       if (FileNameIndex == 0)
       {
               FilePath.value = "\\";
               VolumeName.value = SMSPath.substring(4,len);
       }
       else
       {
               pos = FileNameIndex-1; 
               FilePath.value = SMSPath.substring(pos,len)+"\\";
               VolumeName.value = SMSPath.substring(4,pos);
       }	

       // Drops the leading backslash that both branches leave in place, so FilePath is relative to
       // the volume and ends with a backslash unless it is empty.
       FilePath.value = FilePath.value.substring(1).trim();

       // Volume names longer than 32 characters give -1. The outputs are still filled in before
       // that return.
       if (VolumeName.value.length() >32) 
          return -1;

       return 0;    
     }

     /**Function Declaration Section.
      * Serializes site recovery information into a byte array.
      */      
     protected static byte[] ConvertSiteInfoToByteArray(JPISRecoverSite SiteInfo,String Version) throws IOException
     {
        
        int LSiteNameSize=0;
        byte[] bArray;
        ISStream infoStream = new ISStream( new ByteArrayOutputStream());

        // The two-byte id is written low byte first. ConvertByteArrayToSiteInfo rebuilds it in the
        // same order.
        infoStream.write((SiteInfo.m_sSiteId >> 0) & 0xFF);
        infoStream.write((SiteInfo.m_sSiteId >> 8) & 0xFF);
        
        // The address field is always 50 bytes, padded with zero bytes. An encoded address longer
        // than 50 bytes makes System.arraycopy throw IndexOutOfBoundsException.
        byte[] SiteAddress = new byte[50];
        byte[] tempSrcArray = SiteInfo.m_strSiteAddress.getBytes(CImageServer.ISEncoding);
        System.arraycopy(tempSrcArray,0,SiteAddress,0,tempSrcArray.length);
        infoStream.write(SiteAddress,0,50);
        
        infoStream.write((SiteInfo.m_sPortId >> 0) & 0xFF);
        infoStream.write((SiteInfo.m_sPortId >> 8) & 0xFF);

        // Versions 3.5 and 4.0 reserve 140 bytes for the name and 3.0 reserves 35. This gives
        // records of 194 or 89 bytes, the two lengths the reader recognizes. Any other version
        // leaves the name field 0 bytes long.
        if ((Version.trim().equals("3.5")) ||(Version.trim().equals("4.0")))
        {
               LSiteNameSize = 140;
        }
        else if  (Version.trim().equals("3.0"))
        {
               LSiteNameSize = 35;   
        }
        
	    // The name is copied without truncation, so it must fit the field for its version.
	    // Otherwise arraycopy throws.
	    byte[] SiteName = new byte[LSiteNameSize];
	    tempSrcArray = SiteInfo.m_strSiteName.getBytes(CImageServer.ISEncoding);
	    System.arraycopy(tempSrcArray,0,SiteName,0,tempSrcArray.length);
	    infoStream.write(SiteName,0,LSiteNameSize);   
	    
        ByteArrayOutputStream oStream = (ByteArrayOutputStream) infoStream.getOutputStream();          
        bArray = oStream.toByteArray();
    
        return bArray;
     }


     /**Function Declaration Section.
      * Serializes volume block recovery information into a byte array.
      */      
     protected static byte[] ConvertVolBlockInfoToByteArray(JPISRecoverVolBlock VolBlockInfo,String Version) throws IOException
     {
        
        int BlockPathSize =  0;
        int VolNameSize =  0;
        byte[] bArray;
        ISStream infoStream = new ISStream( new ByteArrayOutputStream());

        // The layout is: home site (2 bytes, low first), default volume path, volume name, block
        // size (2 bytes), replicate type, and volume block path. For 3.5/4.0 the fields take
        // 2+144+140+2+1+144 bytes.
        infoStream.write((VolBlockInfo.m_sHomeSite >> 0) & 0xFF);
        infoStream.write((VolBlockInfo.m_sHomeSite >> 8) & 0xFF);
        
        // These widths must match those in ConvertByteArrayToVolBlockInfo for the same Version, or
        // the reader splits the fields at the wrong offsets.
        if ((Version.trim().equals("3.5")) ||(Version.trim().equals("4.0")))
        {
               BlockPathSize = 144;
               VolNameSize = 140;
        }        
        else if  (Version.trim().equals("3.0"))
        {
               BlockPathSize = 36;
               VolNameSize = 35;
        }
                
        byte[] DefVolPath = new byte[BlockPathSize];
        byte[] tempSrcArray = VolBlockInfo.m_strDefVolumePath.getBytes(CImageServer.ISEncoding);
        // Unlike the site writer, an over-long path is cut to the field width rather than
        // throwing.
        if (tempSrcArray.length > BlockPathSize)
        {
               System.arraycopy(tempSrcArray,0,DefVolPath,0,BlockPathSize);
        }
        else
        {
               System.arraycopy(tempSrcArray,0,DefVolPath,0,tempSrcArray.length);
        }
        infoStream.write(DefVolPath,0,BlockPathSize);
        
        byte[] VolName = new byte[VolNameSize];
        tempSrcArray = VolBlockInfo.m_strVolumeName.getBytes(CImageServer.ISEncoding);
        if (tempSrcArray.length > VolNameSize)
        {
               System.arraycopy(tempSrcArray,0,VolName,0,VolNameSize);
        }
        else
        {
               System.arraycopy(tempSrcArray,0,VolName,0,tempSrcArray.length);
        }
        infoStream.write(VolName,0,VolNameSize);
        
        infoStream.write((VolBlockInfo.m_sVolBlockSize >> 0) & 0xFF);
        infoStream.write((VolBlockInfo.m_sVolBlockSize >> 8) & 0xFF);
        
        // The replicate type character goes out through writeBytes. The reader takes it back as a
        // single one-byte field.
        infoStream.writeBytes(String.valueOf(VolBlockInfo.m_cReplicateType));
        
        
        byte[] VolBlkPath = new byte[BlockPathSize];
        tempSrcArray = VolBlockInfo.m_strVolBlockPath.getBytes(CImageServer.ISEncoding);
        if (tempSrcArray.length > BlockPathSize)
        {
               System.arraycopy(tempSrcArray,0,VolBlkPath,0,BlockPathSize);
        }
        else
        {
               System.arraycopy(tempSrcArray,0,VolBlkPath,0,tempSrcArray.length);
        }
        infoStream.write(VolBlkPath,0,BlockPathSize);
        
            
        ByteArrayOutputStream oStream = (ByteArrayOutputStream) infoStream.getOutputStream();
        
        bArray = oStream.toByteArray();
    
        return bArray;
     }

     /**Function Declaration Section.
      * Serializes document recovery information into a byte array.
      */      
     protected static byte[] ConvertRecoveryInfoToByteArray(JPISRecoverDoc DocInfo,JPDBRecoverDocData DocDBInfo) throws IOException,NullPointerException
     {
        
        byte[] bArray;
        ISStream infoStream = new ISStream( new ByteArrayOutputStream());

        byte[] fieldBytes = null;
        
        // This five-byte marker starts the record. getBinaryStartIndex can locate it inside a
        // larger buffer, and ConvertByteArrayToRecoveryInfo begins reading after it.
        infoStream.writeBytes("ISDOC");
        
        // The index and size are written as four bytes each, least significant first, the same
        // order as getIntBytes.
        infoStream.write((DocInfo.m_nDocIndex >> 0) & 0xFF);
        infoStream.write((DocInfo.m_nDocIndex >> 8) & 0xFF);
	    infoStream.write((DocInfo.m_nDocIndex >> 16) & 0xFF);
	    infoStream.write((DocInfo.m_nDocIndex >> 24) & 0xFF);
        
        infoStream.write((DocInfo.m_nDocSize >> 0) & 0xFF);
        infoStream.write((DocInfo.m_nDocSize >> 8) & 0xFF);
	    infoStream.write((DocInfo.m_nDocSize >> 16) & 0xFF);
	    infoStream.write((DocInfo.m_nDocSize >> 24) & 0xFF);
	    
        fieldBytes = new byte[30];
	    // A null field is replaced by a single space, and that replacement is stored back into
	    // DocDBInfo. The caller's object is therefore changed as a side effect. The same pattern
	    // repeats for every string field below.
	    DocDBInfo.m_strCabinetName  = (DocDBInfo.m_strCabinetName != null?DocDBInfo.m_strCabinetName:" ");	    
	    System.arraycopy(DocDBInfo.m_strCabinetName.getBytes(CImageServer.ISEncoding),0,fieldBytes,0,DocDBInfo.m_strCabinetName.length());
        infoStream.write(fieldBytes,0,30);
	    infoStream.writeBytes(String.valueOf(DocDBInfo.m_cCabinetType));     
	    
	    fieldBytes = new byte[255];
	    DocDBInfo.m_strDocumentName  = (DocDBInfo.m_strDocumentName != null?DocDBInfo.m_strDocumentName:" ");
	    System.arraycopy(DocDBInfo.m_strDocumentName.getBytes(CImageServer.ISEncoding),0,fieldBytes,0,DocDBInfo.m_strDocumentName.length());
        // Only the first 32 bytes of the 255-byte buffer are written, matching the 32-byte
        // document name read by ConvertByteArrayToRecoveryInfo.
        infoStream.write(fieldBytes,0,32);
	    infoStream.writeBytes(String.valueOf(DocDBInfo.m_cDocumentType));
	    
	    // The size stored in DocDBInfo is overwritten with DocInfo's size before it is written, so
	    // the record always carries that size in both places.
	    DocDBInfo.m_nDocumentSize = DocInfo.m_nDocSize;
	    infoStream.write ( getIntBytes(DocDBInfo.m_nDocumentSize),0,4);
	    
	    fieldBytes = new byte[128];	    
	    DocDBInfo.m_strKeywordList  = (DocDBInfo.m_strKeywordList != null?DocDBInfo.m_strKeywordList:" ");
	    System.arraycopy(DocDBInfo.m_strKeywordList.getBytes(CImageServer.ISEncoding),0,fieldBytes,0,DocDBInfo.m_strKeywordList.length());	    
        infoStream.write(fieldBytes,0,128);

	    fieldBytes = new byte[32];
	    DocDBInfo.m_strPysicalLocation  = (DocDBInfo.m_strPysicalLocation != null?DocDBInfo.m_strPysicalLocation:" ");
	    System.arraycopy(DocDBInfo.m_strPysicalLocation.getBytes(CImageServer.ISEncoding),0,fieldBytes,0,DocDBInfo.m_strPysicalLocation.length());
        infoStream.write(fieldBytes,0,32);
	    

	    fieldBytes = new byte[255];
	    DocDBInfo.m_strGlobalIndexes  = (DocDBInfo.m_strGlobalIndexes != null?DocDBInfo.m_strGlobalIndexes:" ");
	    System.arraycopy(DocDBInfo.m_strGlobalIndexes.getBytes(CImageServer.ISEncoding),0,fieldBytes,0,DocDBInfo.m_strGlobalIndexes.length());
        infoStream.write(fieldBytes,0,255);

	    fieldBytes = new byte[32];
	    DocDBInfo.m_strCrtBy_AppName  = (DocDBInfo.m_strCrtBy_AppName != null?DocDBInfo.m_strCrtBy_AppName:" ");
	    System.arraycopy(DocDBInfo.m_strCrtBy_AppName.getBytes(CImageServer.ISEncoding),0,fieldBytes,0,DocDBInfo.m_strCrtBy_AppName.length());
        infoStream.write(fieldBytes,0,32);

	    fieldBytes = new byte[128];
	    DocDBInfo.m_strFolderName  = (DocDBInfo.m_strFolderName != null?DocDBInfo.m_strFolderName:" ");
	    System.arraycopy(DocDBInfo.m_strFolderName.getBytes(CImageServer.ISEncoding),0,fieldBytes,0,DocDBInfo.m_strFolderName.length());
        infoStream.write(fieldBytes,0,128);
	    

	    fieldBytes = new byte[32];
	    DocDBInfo.m_strOwnerName  = (DocDBInfo.m_strOwnerName != null?DocDBInfo.m_strOwnerName:" ");
	    System.arraycopy(DocDBInfo.m_strOwnerName.getBytes(CImageServer.ISEncoding),0,fieldBytes,0,DocDBInfo.m_strOwnerName.length());
        infoStream.write(fieldBytes,0,32);
	    

	    fieldBytes = new byte[16];
	    DocDBInfo.m_strDataDefName  = (DocDBInfo.m_strDataDefName != null?DocDBInfo.m_strDataDefName:" ");
	    System.arraycopy(DocDBInfo.m_strDataDefName.getBytes(CImageServer.ISEncoding),0,fieldBytes,0,DocDBInfo.m_strDataDefName.length());
        infoStream.write(fieldBytes,0,16);
	    

	    fieldBytes = new byte[255];
	    DocDBInfo.m_strDDI_Data  = (DocDBInfo.m_strDDI_Data != null?DocDBInfo.m_strDDI_Data:" ");
	    System.arraycopy(DocDBInfo.m_strDDI_Data.getBytes(CImageServer.ISEncoding),0,fieldBytes,0,DocDBInfo.m_strDDI_Data.length());
        infoStream.write(fieldBytes,0,255);
	    
        // The volume id takes two bytes, low first, like the other short fields.
        infoStream.write((DocDBInfo.m_sVolumeId >> 0) & 0xFF);
        infoStream.write((DocDBInfo.m_sVolumeId >> 8) & 0xFF);
        
        
	    // As with the size, DocDBInfo's index is overwritten with DocInfo's before the record is
	    // closed with it.
	    DocDBInfo.m_nDocIndex = DocInfo.m_nDocIndex;
        infoStream.write((DocDBInfo.m_nDocIndex >> 0) & 0xFF);
	    infoStream.write((DocDBInfo.m_nDocIndex >> 8) & 0xFF);
        infoStream.write((DocDBInfo.m_nDocIndex >> 16) & 0xFF);
	    infoStream.write((DocDBInfo.m_nDocIndex >> 24) & 0xFF);
	    
        ByteArrayOutputStream oStream = (ByteArrayOutputStream) infoStream.getOutputStream();
        
        bArray = oStream.toByteArray();
    
        return bArray;
     }


    /**Function Declaration Section.
     * Check SMS connection.
     */        
    protected static boolean ValidateSMS()
    {
        // A missing SMS handle is logged as error -6013, through ErrorLog so that the shared
        // exception and return value also describe it, and false is returned.
        if (CImageServer.hSMS == null)
        {
	        // Error Logging 
	        ErrorLog(3, -6013 ,"ValidateSMS", "Client Not connected to SMS");
            // End of Error Logging 
			return false;
        }
                
        return true;
    }


     /** Function Declaration Section.
      *  Forms ImageFileName from Input Parameter.
      * @param VolumeId     Volume ID.
      * @param VolumeBlockId   Volume Block ID.
      * @param PrimarySiteId     Primary Site ID.
      * @param OldVolumeId  Volume ID Old.
      * @param DiskId       Disk Id.
      * @param Version      Source Version.
      * @param ImgFileName  Image File Name.
      */      
      
     protected static boolean BuildImageFileName(short VolumeId,int VolumeBlockId,short PrimarySiteId,short OldVolumeId,short DiskId,String Version,JPDBString ImgFileName)
     {
        JPDBString VolumeString = null;
        JPDBString VolBlockString = null;
        JPDBString DiskString = null;
        JPDBString SiteString = null;

        // For 2.0 the name is "OM" + old volume id + block id + "." + disk id, each in base 36.
        // For example, old volume 37, block 5 and disk 1 give "OM011005.001". A negative id, or a
        // block id above 46655, makes ConvertTo36 throw, and false is returned.
        if (Version.trim().equalsIgnoreCase("2.0"))
        {
               VolumeString = new JPDBString();
               VolBlockString = new JPDBString();
               DiskString = new JPDBString();
               
               try
               {
                    ConvertTo36(OldVolumeId,VolumeString);
                    ConvertTo36(VolumeBlockId,VolBlockString,Version);
                    ConvertTo36(DiskId,DiskString);
               }
               catch (ArrayIndexOutOfBoundsException excep)
               {
                       return false;
               }
               
               ImgFileName.value = new String("OM"+VolumeString.value+VolBlockString.value+"."+DiskString.value);                 
               
        }
        else if (Version.trim().equalsIgnoreCase("3.0") || Version.trim().equalsIgnoreCase("3.5"))
	{
              // For 3.0 and 3.5 the name is "PN" + volume id + block id + "." + primary site id.
              // The block id always takes three base 36 digits here, so block ids above 46655
              // return false.
              VolumeString  = new JPDBString();
              VolBlockString  = new JPDBString();
              SiteString = new JPDBString();
              
              try
              {
                    ConvertTo36(VolumeId,VolumeString);
                    ConvertTo36(VolumeBlockId,VolBlockString,Version);
                    ConvertTo36(PrimarySiteId,SiteString);
              }
              catch (ArrayIndexOutOfBoundsException excep)
              {
                      return false;
              }
              
              ImgFileName.value = new String("PN"+VolumeString.value+VolBlockString.value+"."+SiteString.value);                  
        }
        else
        {
           
              // Any other version builds the same PN form, but ConvertTo36 gives block ids above
              // 32767 six digits. For example, version "4.0" with volume 1, block 40000 and site 2
              // gives "PN001000UV4.002".
              VolumeString  = new JPDBString();
              VolBlockString  = new JPDBString();
              SiteString = new JPDBString();
              
              try
              {
                    ConvertTo36(VolumeId,VolumeString);
                    ConvertTo36(VolumeBlockId,VolBlockString,Version);
                    ConvertTo36(PrimarySiteId,SiteString);
              }
              catch (ArrayIndexOutOfBoundsException excep)
              {
                      return false;
              }
              
              ImgFileName.value = new String("PN"+VolumeString.value+VolBlockString.value+"."+SiteString.value);                  
        }
        
        return true;

     }     

      
    /**Function Declaration Section.
     * To Convert  to a base 36 number.
     * @param Number            Any Number.
     * @param Str               Converted String.
     */      
    protected static void ConvertTo36(short Number,JPDBString Str) throws ArrayIndexOutOfBoundsException
    {
        char []ch= new char[3];
        int UnitDig,TenDig,HundDig;
             
        char[]DigitTab={'0','1','2','3','4','5','6','7','8','9','A',
                       'B','C','D','E','F','G','H','I','J','K','L','M',
                       'N','O','P','Q','R','S','T','U','V','W','X','Y','Z'};
       
        // Three base 36 digits, most significant first. Example: 1000 = 0*1296 + 27*36 + 28, which
        // gives "0RS". A short is at most 32767 and "ZZZ" is 46655, so positive values always fit.
        // A negative value yields a negative remainder, and the table lookup throws
        // ArrayIndexOutOfBoundsException.
        UnitDig=Number%36;
        Number/=36;
        TenDig=Number%36;
        HundDig=Number/36;

        ch[0]=DigitTab[HundDig];
        ch[1]=DigitTab[TenDig];
        ch[2]=DigitTab[UnitDig];
        
        Str.value = new String(ch);
    }
    
    /**Function Declaration Section.
     * To Convert  to a base 36 number.
     * @param Number            Any Number.
     * @param Str               Converted String.
     */      
    protected static void ConvertTo36(int Number,JPDBString Str,String Version) throws ArrayIndexOutOfBoundsException
    {
        char []ch=null;
        int UnitDig,TenDig,HundDig,LakhDig,TenThousDig,ThousDig;
 
        char[]DigitTab={'0','1','2','3','4','5','6','7','8','9','A',
                       'B','C','D','E','F','G','H','I','J','K','L','M',
                       'N','O','P','Q','R','S','T','U','V','W','X','Y','Z'};
                       
        // Six digits are used only for values above 32767 and only for versions other than 2.0,
        // 3.0 and 3.5. Smaller values keep three digits, so names stay three digits long whenever
        // they fit a short.
        if ((Number > 32767) && (!Version.trim().equalsIgnoreCase("2.0")) && (!Version.trim().equalsIgnoreCase("3.0")) && (!Version.trim().equalsIgnoreCase("3.5")))
        { 
               // 36^6 exceeds Integer.MAX_VALUE, so the leading digit is at most 35 and every
               // positive int converts without an exception. Example: 40000 = 30*1296 + 31*36 + 4,
               // which gives "000UV4".
               ch=new char[6];               
               UnitDig=Number%36;
               Number/=36;
               TenDig=Number%36;
               Number/=36;
               HundDig=Number%36;
               Number/=36;
               ThousDig=Number%36;
               Number/=36;
               TenThousDig=Number%36;
               Number/=36;
               LakhDig=Number;
               ch[0]=DigitTab[LakhDig];
               ch[1]=DigitTab[TenThousDig];
               ch[2]=DigitTab[ThousDig];
               ch[3]=DigitTab[HundDig];
               ch[4]=DigitTab[TenDig];
               ch[5]=DigitTab[UnitDig];
        }
        else
        { 
               // In this branch a value of 46656 or more makes the leading digit 36 or more, and
               // the table lookup throws. BuildImageFileName turns that exception into false.
               ch=new char[3];
               UnitDig=Number%36;
               Number/=36;
               TenDig=Number%36;
               HundDig=Number/36;
               ch[0]=DigitTab[HundDig];
               ch[1]=DigitTab[TenDig];
               ch[2]=DigitTab[UnitDig];
        }

        Str.value = new String(ch);
           
    }
 
    /**Function Declaration Section.
      * To convert base 36 Number into base 10 Number.
      * @param Str             Converted String.
      * @param Number          Any Number.
      */       
    protected static void ConvertTo10(String Str,JPDBShort Number) throws ArrayIndexOutOfBoundsException
    {  
        int UnitDig=0,TenDig=0,HundDig=0,i;
        char HundChar,TenChar,UnitChar;
     
        char[]DigitTab={'0','1','2','3','4','5','6','7','8','9','A',
                       'B','C','D','E','F','G','H','I','J','K','L','M',
                       'N','O','P','Q','R','S','T','U','V','W','X','Y','Z'};
                       
        // Reads exactly the first three characters as digits, most significant first. A shorter
        // string makes charAt throw, and extra characters are ignored.
        HundChar=Str.charAt(0);
        TenChar=Str.charAt(1);
        UnitChar=Str.charAt(2);

        // A character missing from the table, such as a lowercase letter, leaves its digit at 0
        // rather than failing.
        for(i=0;i<36;i++)
        if(DigitTab[i]==UnitChar)
        {
                UnitDig=i;
                break;
        }
    
        for (i=0;i<36;i++)
        if(DigitTab[i]==TenChar)
        {
                TenDig=i;
                break;
        }
   
        for (i=0;i<36;i++)
        if(DigitTab[i]==HundChar)
        {
                HundDig=i;
                break;
        }
     
        // Example: "0RS" gives 27*36 + 28 = 1000. Values above 32767 wrap in the short cast, so
        // "ZZZ" (46655) becomes -18881.
        Number.value=(short)(HundDig*36*36 + TenDig*36 + UnitDig);   
    }
     
    /**Function Declaration Section.
      * To convert base 36 Number into base 10 Number.
      * @param Str             Converted String.
      * @param Number          Any Number.
      */       
    protected static void ConvertTo10(String Str,JPDBInteger Number) throws ArrayIndexOutOfBoundsException
    {  
        int UnitDig=0,TenDig=0,HundDig=0,i,ThousDig=0,TenThousDig=0,LakhDig=0;
        char HundChar,TenChar,UnitChar,ThousChar,TenThousChar,LakhChar;
     
        char[]DigitTab={'0','1','2','3','4','5','6','7','8','9','A',
                       'B','C','D','E','F','G','H','I','J','K','L','M',
                       'N','O','P','Q','R','S','T','U','V','W','X','Y','Z'};
        // A three-character string is decoded as three digits. Any other length is taken as the
        // six-digit form, so lengths 4 or 5 make charAt throw and characters after the sixth are
        // ignored.
        if(Str.length()==3)
        {
                HundChar=Str.charAt(0);
                TenChar=Str.charAt(1);
                UnitChar=Str.charAt(2);

                for(i=0;i<36;i++)
                if(DigitTab[i]==UnitChar)
                {
                        UnitDig=i;
                        break;
                }
  
                for (i=0;i<36;i++)
                if(DigitTab[i]==TenChar)
                {
                        TenDig=i;
                        break;
                }
   
                for (i=0;i<36;i++)
                if(DigitTab[i]==HundChar)
                {
                        HundDig=i;
                        break;
                }
               
                Number.value=HundDig*36*36 + TenDig*36 + UnitDig;   
        }   
        else 
        {
                LakhChar=Str.charAt(0);
                TenThousChar=Str.charAt(1);
                ThousChar=Str.charAt(2);
                HundChar=Str.charAt(3);
                TenChar=Str.charAt(4);
                UnitChar=Str.charAt(5);

                for(i=0;i<36;i++)
                if(DigitTab[i]==UnitChar)
                {
                        UnitDig=i;
                        break;
                }
      
                for (i=0;i<36;i++)
                if(DigitTab[i]==TenChar)
                {
                        TenDig=i;
                        break;
                }
       
                for (i=0;i<36;i++)
                if(DigitTab[i]==HundChar)
                {
                        HundDig=i;
                        break;
                }
     
                for (i=0;i<36;i++)
                if(DigitTab[i]==ThousChar)
                {
                        ThousDig=i;
                        break;
                }
     
                for (i=0;i<36;i++)
                if(DigitTab[i]==TenThousChar)
                {
                        TenThousDig=i;
                        break;
                }
    
                for (i=0;i<36;i++)
                if(DigitTab[i]==LakhChar)
                {
                        LakhDig=i;
                        break;
                }
    
                // Example: "000UV4" gives 30*1296 + 31*36 + 4 = 40000, the inverse of
                // ConvertTo36(int) above.
                Number.value=LakhDig*36*36*36*36*36 + TenThousDig*36*36*36*36 + ThousDig*36*36*36 + HundDig*36*36 + TenDig*36 + UnitDig;
        }   
    }
     
     
      /**Function Declaration Section.
       * Reads site recovery information from a byte array.
       */      
     protected static void ConvertByteArrayToSiteInfo(byte[] outData,JPISRecoverSite SiteInfo) throws IOException
     {
        SMSStream infoStream = new SMSStream( new ByteArrayInputStream(outData));

        // The two bytes are combined low byte first, mirroring the order used by
        // ConvertSiteInfoToByteArray.
        SiteInfo.m_sSiteId = (short) ((infoStream.read() << 0) +
            (infoStream.read() << 8));
        
        SiteInfo.m_strSiteAddress =  toString(infoStream,50);
              
        SiteInfo.m_sPortId = (short) ((infoStream.read() << 0) +
            (infoStream.read() << 8));
            
        // The site name is read only for arrays of exactly 89 or 194 bytes, the 3.0 and 3.5/4.0
        // layouts of ConvertSiteInfoToByteArray. For any other length m_strSiteName keeps its
        // previous value.
        if ((outData.length == 89))
        {
              SiteInfo.m_strSiteName = toString(infoStream,35);
        }
        
        if ((outData.length == 194))
        {
              SiteInfo.m_strSiteName = toString(infoStream,140);
        }    
     } 
         
     /**
      * Reads size bytes and decodes them with CImageServer.ISEncoding. The zero padding added by
      * the writers is kept in the returned string and is not stripped here.
      */
     private static String toString(SMSStream iStream,int size) throws IOException
     {
        byte[] buffer = new byte[size];
        iStream.read(buffer,0,size);
        return new String(buffer,CImageServer.ISEncoding);
     }
     
      /**Function Declaration Section.
       * Reads volume block recovery information from a byte array.
       */      
     protected static void ConvertByteArrayToVolBlockInfo(byte[] outData,JPISRecoverVolBlock VolBlockInfo,String Version) throws IOException
     {

        int BlockPathSize =  0;
        int VolNameSize =  0;  
        SMSStream infoStream = new SMSStream( new ByteArrayInputStream(outData));
        
        // These widths must equal the ones ConvertVolBlockInfoToByteArray used for the same
        // Version, since the reader has no delimiters and only counts bytes.
        if ((Version.trim().equals("3.5")) ||(Version.trim().equals("4.0")))
        {
               BlockPathSize = 144;
               VolNameSize = 140;
        }        
        else if (Version.trim().equals("3.0"))
        {
               BlockPathSize = 36;
               VolNameSize = 35;
        }
        
        
        // The fields are read back in write order: home site, default path, volume name, block
        // size, replicate type and block path.
        VolBlockInfo.m_sHomeSite = (short) ((infoStream.read() << 0) +
            (infoStream.read() << 8));

        VolBlockInfo.m_strDefVolumePath = toString(infoStream,BlockPathSize);
        
        VolBlockInfo.m_strVolumeName = toString(infoStream,VolNameSize);

        VolBlockInfo.m_sVolBlockSize = (short) ((infoStream.read() << 0) +
            (infoStream.read() << 8));
            
        // The replicate type is one byte decoded to a string, and only its first character is
        // kept.
        VolBlockInfo.m_cReplicateType = toString(infoStream,1).charAt(0);
        
        VolBlockInfo.m_strVolBlockPath = toString(infoStream,BlockPathSize);
     }     
     
      /**Function Declaration Section.
       * Reads document recovery information from a byte array.
       */      
    protected static void ConvertByteArrayToRecoveryInfo(byte[] outData,JPISRecoverDoc DocInfo,JPDBRecoverDocData DocDBInfo) throws IOException
    {
        // Reading starts with the document index. In ConvertRecoveryInfoToByteArray's layout that
        // index follows the five-byte ISDOC marker, which is not read here. Four-byte values are
        // rebuilt least significant byte first.
        SMSStream infoStream = new SMSStream( new ByteArrayInputStream(outData));

        DocInfo.m_nDocIndex = (infoStream.read() << 0) + 
								(infoStream.read() << 8) + 
								(infoStream.read() << 16) +
								(infoStream.read() << 24);
								
        DocInfo.m_nDocSize = (infoStream.read() << 0) +
								(infoStream.read() << 8) + 
								(infoStream.read() << 16) +
								(infoStream.read() << 24);
								
		DocDBInfo.m_strCabinetName = toString(infoStream,30);
		
		DocDBInfo.m_cCabinetType = toString(infoStream,1).charAt(0);
		
		DocDBInfo.m_strDocumentName = toString(infoStream,32);
		
		DocDBInfo.m_cDocumentType = toString(infoStream,1).charAt(0);
		
		DocDBInfo.m_nDocumentSize = (infoStream.read() << 0) + 
								(infoStream.read() << 8) + 
								(infoStream.read() << 16) +
								(infoStream.read() << 24);
								
		DocDBInfo.m_strKeywordList = toString(infoStream,128);
		
		DocDBInfo.m_strPysicalLocation = toString(infoStream,32);
		
		DocDBInfo.m_strGlobalIndexes = toString(infoStream,255);
		
		DocDBInfo.m_strCrtBy_AppName = toString(infoStream,32);
		
		DocDBInfo.m_strFolderName = toString(infoStream,128);
				
		DocDBInfo.m_strOwnerName = toString(infoStream,32);

		DocDBInfo.m_strDataDefName = toString(infoStream,16);
				
		DocDBInfo.m_strDDI_Data = toString(infoStream,255);
		
		// The trailing volume id and repeated document index finish the record in the order they
		// were written.
		DocDBInfo.m_sVolumeId = (short) ((infoStream.read() << 0) + (infoStream.read() << 8));
		
		DocDBInfo.m_nDocIndex = (infoStream.read() << 0) + (infoStream.read() << 8) + 
                                (infoStream.read() << 16) + (infoStream.read() << 24);
        
    }     
	
	/**
	  * Groups the replica sites by volume id into CImageServer.VolumeSites.
      */
    protected static void PrepareSitesForVolume(Vector VolReplica) throws JPISException
	{
		// An empty list returns at once and leaves any earlier CImageServer.VolumeSites table in
		// place.
		if(VolReplica.isEmpty())
		{	
			return ;
		}

		// Rows are grouped by runs of equal volume id, so the list must be ordered by volume id.
		// Example: ids [1,1,2] give {1:[a,b], 2:[c]}. If an id reappears later, as in [1,2,1], its
		// second run replaces the first list under the same key.
		short TempVolId = ((JPDBISVolReplica)VolReplica.elementAt(0)).m_nVolumeId;
		CImageServer.VolumeSites = new Hashtable();
		JPDBISSite isSite = null;
		JPDBISVolReplica ReplicaInfo = null;	
		Enumeration enumlist = VolReplica.elements();
		Vector vSiteList = new Vector();
		
		while(enumlist.hasMoreElements())
		{
			ReplicaInfo = (JPDBISVolReplica)enumlist.nextElement();
		
			isSite = new JPDBISSite();
			isSite.m_nId=ReplicaInfo.m_nId;
	        isSite.m_strPath= ReplicaInfo.m_strPath;
			isSite.m_nPortId=ReplicaInfo.m_nPortId;
			isSite.m_strDefaultVolPath=ReplicaInfo.m_strDefaultVolPath;
			
			// Each row becomes a JPDBISSite carrying only the id, path, port and default volume
			// path. The last run is stored when the enumeration reaches its final element.
			if(TempVolId == ReplicaInfo.m_nVolumeId)
			{
				vSiteList.addElement(isSite);
				
				if(!enumlist.hasMoreElements())
				{
					CImageServer.VolumeSites.put(new Short(TempVolId),vSiteList);
					return;
				}
			}
			else
			{
				// A new volume id closes the current run by storing its list, then starts a fresh
				// list with this row.
				CImageServer.VolumeSites.put(new Short(TempVolId),vSiteList);
				TempVolId = ReplicaInfo.m_nVolumeId;
				vSiteList = new Vector();
				vSiteList.addElement(isSite);
				
				if(!enumlist.hasMoreElements())
				{
					CImageServer.VolumeSites.put(new Short(TempVolId),vSiteList);
					return;
				}
			}
		}
	}
	
	/**
	  * Groups the replica sites by volume id into the given table.
      */
    protected static void PrepareSitesForVolume(Vector VolReplica, Hashtable retTable) throws JPISException
	{
		// Same grouping as the overload above, but the result goes into the caller's table. That
		// table is cleared only when the list is non-empty.
		if(VolReplica.isEmpty())
		{	
			return ;
		}
		
		short TempVolId = ((JPDBISVolReplica)VolReplica.elementAt(0)).m_nVolumeId;
		
		retTable.clear();

		JPDBISSite isSite = null;
		JPDBISVolReplica ReplicaInfo = null;	
		Enumeration enumlist = VolReplica.elements();
		Vector vSiteList = new Vector();
		
		while(enumlist.hasMoreElements())
		{
			ReplicaInfo = (JPDBISVolReplica)enumlist.nextElement();
		
			isSite = new JPDBISSite();
			isSite.m_nId=ReplicaInfo.m_nId;
	        isSite.m_strPath= ReplicaInfo.m_strPath;
			isSite.m_nPortId=ReplicaInfo.m_nPortId;
			isSite.m_strDefaultVolPath=ReplicaInfo.m_strDefaultVolPath;
			
			if(TempVolId == ReplicaInfo.m_nVolumeId)
			{
				vSiteList.addElement(isSite);
				
				if(!enumlist.hasMoreElements())
				{
					retTable.put(new Short(TempVolId),vSiteList);
					return;
				}
			}
			else
			{
				retTable.put(new Short(TempVolId),vSiteList);
				TempVolId = ReplicaInfo.m_nVolumeId;
				vSiteList = new Vector();
				vSiteList.addElement(isSite);
				
				if(!enumlist.hasMoreElements())
				{
					retTable.put(new Short(TempVolId),vSiteList);
					return;
				}
			}
		}
	}
      /*Function Declaration
     *Splits an int into its four bytes, least significant first.
     * @param  Value    integer value.
     */
    protected static byte[] getIntBytes(int Value)
    { 
        // Example: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}, the same little-endian order used
        // by the manual shifts in the record writers.
        byte[] bArray = new byte[4];
        
        bArray[0] = (byte) ((Value >> 0) & 0xFF);
        bArray[1] = (byte) ((Value >> 8) & 0xFF);
        bArray[2] = (byte) ((Value >> 16) & 0xFF);
        bArray[3] = (byte) ((Value >> 24) & 0xFF);
        
        return bArray;
    }    
    
    /** Function Declaration Section.
    *  to get start index of searched string .. Utility
    */
   public static int getBinaryStartIndex(byte[] copyStringArr,byte[] SearchStr,int fromIndex)
   {
        try
        {
            // Returns the index of the first full occurrence of SearchStr at or after fromIndex,
            // or -1. j counts matched bytes and StartTagPosition remembers where the current match
            // began.
            int j=0; int StartTagPosition=-1;boolean FirstMatch=true;
            for(int index=fromIndex; index < copyStringArr.length; index++)
            {
                if(copyStringArr[index] == SearchStr[j])
                {
                    j++;
                    if(FirstMatch)
                    {
                        FirstMatch=false;
                        StartTagPosition=index;
                    }
                    if(j==SearchStr.length)break;//this is the position at which searched data begins.
                    
                }
                else
                {
                    // A partial match restarts one byte after where it began, so "ISDOC" is found
                    // at 1 in "IISDOC".
                    index-=j;
                    j=0;
                    FirstMatch=true;
                }                
            }
            
            // If the data ends during a partial match, j is short of the full length and -1 is
            // returned. A negative fromIndex throws inside the try, which is logged and also gives
            // -1.
            if(j==SearchStr.length) return StartTagPosition;
        }
        catch(Exception e)
        {
            CImageServer.JerrLog.error("",e);
        }
        return -1;
    }  	

    /**
	 *	Method to delete a file
	 */
	public static void deleteFile(String FileName)
	{
		File hf = new File(FileName);
		try
		{
			// Only existing regular files are deleted. Directories and missing paths are left
			// alone without any report.
			if (hf.exists() && hf.isFile())
			{
				hf.delete(); 
			}
		}
		catch (SecurityException e)
		{
			CImageServer.JerrLog.debug("", e);
		}		
	}
	
	protected static synchronized  void SMSTimeLog_MT(String msg1,String msg2,long time1,long time2,long time3,long time4,long time5,long endtime) throws JPISException
	{
		String Message = new String("");
		// Logs both messages and the six timing values as one space-separated debug line.
		Message = new String(msg1 + " " + msg2 + " " + time1 + " " + time2 + " " + time3 + " " + time4 + " " + time5 + " " + endtime + " ");
		CImageServer.JerrLog.debug(Message);
	}

    
}
