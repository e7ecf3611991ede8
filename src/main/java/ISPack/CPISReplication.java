/*
 * Replicates one document to several replica sites, one thread per site. A setup constructor first
 * stores the document data in static fields, creates a fresh thread group and empties the
 * docStatus vector. Per-site constructors then build threads in that group, and those threads read
 * the statics. Each thread's run() picks the file or buffer path from the static TxnId. With a
 * server handle, that path reserves the document on the replica, creates intermediate volume
 * blocks while status 60040 comes back, writes the content through CPISIOInterface and finalises
 * it. Results are appended to docStatus as JPISDocRepStat entries, and on some failures the
 * caller-supplied Error flag is also set.
 */
package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISBoolean;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISDocRepStat;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import java.util.Vector;

class CPISReplication extends Thread implements JPISConstants, JPISErrors {

	/**
	 * Group that per-site threads join at construction. Each setup constructor replaces it, and it
	 * stays null until the first setup runs, in which case Thread picks a default group.
	 */
	public static ThreadGroup replicationGroup = null;
	/**
	 * Used only to name site threads. Setup resets it to 0 and the site constructors pre-increment
	 * it, so the first site thread after a setup is named Thread-1 and the next Thread-2.
	 */
	private static int threadCount;
	/**
	 * The document fields from here through TxnId are static. Every instance, including site
	 * threads built earlier, sees whatever the most recent setup constructor stored.
	 */
	private static String cabinetName;
    private static short VolumeId;
    private static short HomeSite;
    private static int DocIndex;
    private static int DocSize;
    private static String UserIndex;
    private static JPISRecoverDoc DocInfo;
    private static JPDBRecoverDocData DocDBInfo;
    private static String FileName;
    /**
     * Private copy of the caller's bytes when TxnId is REPLICATE_BUFFER. It is set to null for
     * REPLICATE_FILE, where FileName names the content instead.
     */
    private static byte[] buffer;
    /**
     * Chooses the path in run(): REPLICATE_FILE or REPLICATE_BUFFER. Any other value makes run()
     * return without doing anything.
     */
    private static int TxnId;
    /**
     * Result list shared by all site threads. Vector synchronizes addElement, so several threads
     * can append at once. Entries appear in the order the threads finish, not the order they were
     * started.
     */
    public static volatile Vector docStatus;
    /**
     * Per-thread target. After the first replication call, the database's returned address and
     * port are checked against SiteAddress and PortId.
     */
    private short ReplicaSite;
    private short PortId;
    private String SiteAddress;
    public static final int REPLICATE_FILE   = 1;
    public static final int REPLICATE_BUFFER = 2;
    /**
     * Server handle. When it is null, run() takes the fallback path, which only records a failure.
     */
    private JtsImgSrvr JtsIsrvr = null;
    /**
     * The constructor stores the caller's object reference, so a flag passed to several threads is
     * the same flag for all of them.
     */
    public JPISBoolean Error;

    /**
     * Setup constructor: fills the statics and resets the group, the counter and the result list.
     * It must run before site threads are built, because they read replicationGroup at
     * construction and append to docStatus. cabName and UIndex must be non-null, as must buf for
     * REPLICATE_BUFFER and fName for REPLICATE_FILE, or new String and buf.length throw
     * NullPointerException.
     */
    public CPISReplication
    (
        JtsImgSrvr	TempJtsIsrvr,
		String   	cabName,
        short    	VolId,
        int      	Index,
        int      	dSize,
        short    	VolHomeSite,
        String   	UIndex,
        JPISRecoverDoc dInfo,
        JPDBRecoverDocData RemoteInfo,
        String   	fName,
        byte[]   	buf,
        int      	MethodId
    )
    {
	    // Only this setup instance gets the handle. Site threads need the site constructor that
	    // takes a JtsImgSrvr in order to use the _MT paths.
	    JtsIsrvr = TempJtsIsrvr;
        // Threads created after a later setup join the new group. Threads built earlier keep the
        // group they were created in.
        this.replicationGroup = new ThreadGroup("Replicate");
		this.cabinetName	  = new String(cabName);
        this.VolumeId         = VolId;
        this.DocIndex         = Index;
        this.DocSize          = dSize;
        this.HomeSite         = VolHomeSite;
        this.UserIndex        = new String(UIndex);
        this.DocInfo          = dInfo;
        this.DocDBInfo        = RemoteInfo;
        this.TxnId            = MethodId;

        // Copying means later changes to the caller's array do not change what is sent. For
        // example, a 5-byte buf yields a new 5-byte buffer and a null FileName.
        if (this.TxnId == this.REPLICATE_BUFFER) {
            final int len = buf.length;
            this.buffer = new byte [len];
            System.arraycopy(buf,0,this.buffer,0,len);
            this.FileName = null;
        } else if (this.TxnId == this.REPLICATE_FILE) {
            this.FileName = new String(fName);
            this.buffer = null;
        }

        // Drops results from an earlier document. Threads still running from that document read
        // the static field, so they append to this new vector.
        this.docStatus = new Vector();
        this.threadCount = 0;
    }

    /**
     * Same setup as above, but without a server handle, so this instance's JtsIsrvr stays null.
     */
    public CPISReplication
    (
		String   	cabName,
        short    	VolId,
        int      	Index,
        int      	dSize,
        short    	VolHomeSite,
        String   	UIndex,
        JPISRecoverDoc dInfo,
        JPDBRecoverDocData RemoteInfo,
        String   	fName,
        byte[]   	buf,
        int      	MethodId
    )
    {
        this.replicationGroup = new ThreadGroup("Replicate");
		this.cabinetName	  = new String(cabName);
        this.VolumeId         = VolId;
        this.DocIndex         = Index;
        this.DocSize          = dSize;
        this.HomeSite         = VolHomeSite;
        this.UserIndex        = new String(UIndex);
        this.DocInfo          = dInfo;
        this.DocDBInfo        = RemoteInfo;
        this.TxnId            = MethodId;

        if (this.TxnId == this.REPLICATE_BUFFER) {
            final int len = buf.length;
            this.buffer = new byte [len];
            System.arraycopy(buf,0,this.buffer,0,len);
            this.FileName = null;
        } else if (this.TxnId == this.REPLICATE_FILE) {
            this.FileName = new String(fName);
            this.buffer = null;
        }

        this.docStatus = new Vector();
        this.threadCount = 0;
    }

    /**
     * Site thread without a server handle. Its run() goes to ReplicateFile or ReplicateBuffer,
     * which only log and record a failure.
     */
    public CPISReplication
    (
        short SiteId,String Address,short Port, JPISBoolean tempError
    )
    {
        // The thread's group is fixed here, so a later setup does not move this thread into the
        // new group.
        super(replicationGroup, "Thread-" + ++threadCount);
        this.ReplicaSite  = SiteId;
		this.SiteAddress  = new String(Address);
        this.PortId       = Port;
        this.Error        = tempError;
    }

    /**
     * Site thread with a server handle, which makes run() use the _MT paths.
     */
    public CPISReplication
    (
		JtsImgSrvr	TempJtsIsrvr,
        short SiteId,String Address,short Port, JPISBoolean tempError
    )
    {
        super(replicationGroup, "Thread-" + ++threadCount);
        this.ReplicaSite  = SiteId;
		this.SiteAddress  = new String(Address);
        this.PortId       = Port;
		this.JtsIsrvr	  = TempJtsIsrvr;
        this.Error        = tempError;
    }

    /**
     * Started through Thread.start(). TxnId is read when the thread runs, so the most recent setup
     * decides which path is taken.
     */
    public void run() {
        switch (TxnId) {
        case REPLICATE_FILE:
            if (JtsIsrvr != null) {
                try {
                    this.ReplicateFile_MT();
                } catch (JPISException e) {
                    // A JPISException ends the thread here without adding a docStatus entry or
                    // setting Error.
                    break;
                }
            } else {
                ReplicateFile();
            }
            break;
        case REPLICATE_BUFFER:
            if (JtsIsrvr != null) {
                try {
                    this.ReplicateBuffer_MT();
                } catch (JPISException e) {
                    break;
                }
            } else {
                this.ReplicateBuffer();
            }
            break;
        // Unknown TxnId: the thread ends with no docStatus entry.
        default:
            break;
        }
    }

    /**
     * Fallback when the thread has no server handle. It appends a failed entry without setting its
     * site id, logs code -6001 and sets Error.
     */
    public void ReplicateFile() {
        JPISDocRepStat docRep = new JPISDocRepStat();
        docRep.m_bDocStatus = false;
        this.docStatus.addElement(docRep);
		CPISGeneral.ErrorLog(3, -6001, "ReplicateFile", "This call is no longer Supported. Replication failed for Site :" + this.ReplicaSite);
        this.Error.setValue(true);
    }

    /**
     * Buffer counterpart of ReplicateFile, with the same failure-only behaviour.
     */
    public void ReplicateBuffer() {
        JPISDocRepStat docRep = new JPISDocRepStat();
        docRep.m_bDocStatus = false;
        this.docStatus.addElement(docRep);
		CPISGeneral.ErrorLog(3, -6001, "ReplicateBuffer", "This call is no longer Supported. Replication failed for Site :" + this.ReplicaSite);
        this.Error.setValue(true);
    }

    /**
     * Replicates the file named by FileName to this thread's site in four stages. It reserves the
     * document on the replica through the server, creates intermediate blocks while status 60040
     * comes back, writes the file through CPISIOInterface, then finalises. Each handled failure
     * appends docRep with m_bDocStatus false, logs and sets Error, and success appends docRep once
     * with true. Other Exceptions and Errors are logged and rethrown as JPISException with code
     * -1000.
     */
    public void ReplicateFile_MT() throws JPISException {
        int lVolBlockId = -1;
        JPISDocRepStat docRep = new JPISDocRepStat();
        // Lock and process holders filled by the replication calls and passed on to
        // NGOISFinaliseDoc.
        JPDBInteger LockBy = new JPDBInteger();
        JPDBShort   ProcId = new JPDBShort();
        docRep.m_sSiteId = this.ReplicaSite;
        // Assumed successful; each failure path sets it to false before appending.
        docRep.m_bDocStatus = true;
        JPDBInteger oVolBlockId     = new JPDBInteger();
        JPDBString  oVolBlockPath   = new JPDBString();
        JPDBInteger oDocOffset      = new JPDBInteger();
        JPDBInteger oDocSize        = new JPDBInteger();
        JPDBString  oRepSiteAdd     = new JPDBString();
        JPDBString  oVolumeName     = new JPDBString();
        JPDBShort   oVolBlockSize   = new JPDBShort();
        JPDBChar    oReplicateType  = new JPDBChar();
        JPDBInteger oSQLStat        = new JPDBInteger();
        JPDBChar    oDocFlag        = new JPDBChar();
        JPDBShort   oRepPortId      = new JPDBShort();
       	JPDBString  lIndex          = new JPDBString();
		JPDBShort   oSMSType		= new JPDBShort();
		JPDBString  oFileExt		= new JPDBString();
        JPDBString  oFileType       = new JPDBString();
		String message = null;
		// SMS override read from the ini file. Empty strings or an unparsable port mean the
		// database's address and port are used.
		boolean iniPortInvalid = false;
		short port = 0;
		String iniSMSIp="";
		String iniSMSPort="";

        try {
            // Context text reused in every log message of this method.
            StringBuilder msgBuf = new StringBuilder();
		    msgBuf.append("SiteId : " + docRep.m_sSiteId   );
		    msgBuf.append(" VolumeId : " + this.VolumeId   );
		    msgBuf.append(" DocIndex : " + this.DocIndex  );
		    msgBuf.append(" Port Id : " + this.PortId  );
            msgBuf.append(" SMS Address : " + this.SiteAddress  );
            try {
                // call the replication
                JtsIsrvr.NGOISReplicateDocument
                (
                    this.cabinetName,   this.VolumeId,
                    this.DocIndex,      this.ReplicaSite,
                    (short)0,           0,
                    (short)0,
                    oVolBlockId,        oVolBlockPath,
                    oDocOffset,         oDocSize,
                    oDocFlag,           oRepSiteAdd,
                    oRepPortId,         oVolumeName,
                    oVolBlockSize,      oReplicateType,
                    lIndex, new JPDBShort(),
                    oSQLStat,           LockBy,
                    ProcId,             oSMSType, oFileExt , oFileType
                );

			    // Any status other than 0 or 60040 is a hard failure for this site, and no later
			    // stage runs.
			    if (((oSQLStat.value != 0) && (oSQLStat.value != 60040))) {
                    docRep.m_bDocStatus = false;
                    this.docStatus.addElement(docRep);
				    CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/NGOISReplicateDocument->SQLReplicateDocument failed for Site " + ReplicaSite,
								  			oSQLStat.errorMsg + " " + msgBuf.toString(), false, null);
                    this.Error.setValue(true);
                    return;
                }

                if (oSQLStat.value == 0) {
				    // On direct success the database's answer must match this thread: size equal
				    // to DocSize, address equal to SiteAddress and port equal to PortId. For
				    // example, DocSize 2048 with oDocSize 4096 logs -6015 and fails the site.
				    if (oDocSize.value != DocSize || !oRepSiteAdd.value.equals(this.SiteAddress) || oRepPortId.value != this.PortId) {
                        docRep.m_bDocStatus = false;
                        this.docStatus.addElement(docRep);
					    CPISGeneral.ErrorLog_MT(3,-6015,"AddDocument_MT on Site "+this.ReplicaSite,
									oSQLStat.errorMsg +"or Invalid values during replication "+ msgBuf.toString(),false,null);
    			        this.Error.setValue(true);
    					return;
				    }
                }

				// Block ID from the first call. The write uses it unchanged when no 60040 loop
				// runs.
				lVolBlockId 	= oVolBlockId.value;

			    JPISRecoverVolBlock	oRepBlkRecInfo	= new JPISRecoverVolBlock();
	    		StringBuilder tempBuf = new StringBuilder();
		    	tempBuf.append("VolBlkId : " + lVolBlockId);
			    tempBuf.append("VolBlkPath : " + oVolBlockPath.value);

			// Version string passed unchanged to each CPISIOInterface call below.
			String Version = "4.0";
			// Address and port configured for this replica site and cabinet. The override applies
			// only when both strings are non-empty and the port parses; it then replaces the
			// database's address for block creation and for the write.
			iniSMSIp=CImageServer.readIniForSMS("SMSIp", ReplicaSite,cabinetName);
			iniSMSPort=CImageServer.readIniForSMS("SMSPort", ReplicaSite,cabinetName);
			try
			{
				// Short.parseShort rejects non-digits and values outside -32768..32767. For
				// example, "70000" or "" sets iniPortInvalid, so the database address and port are
				// used.
				port=Short.parseShort(iniSMSPort);
			}
			catch(NumberFormatException numb)
			{
				iniPortInvalid=true;
			}
			// Status 60040: an intermediate volume block has to be created on the replica site first
		    do {
				// With this guard the do-while acts as a plain while loop: a status of 0 from the
				// first call skips both the body and any repetition.
				if (oSQLStat.value == 60040) {
				     oRepBlkRecInfo.m_sHomeSite 		  = HomeSite;
                     oRepBlkRecInfo.m_strDefVolumePath 	  = oVolBlockPath.value;
                     oRepBlkRecInfo.m_strVolumeName    	  = oVolumeName.value;
                     oRepBlkRecInfo.m_sVolBlockSize    	  = oVolBlockSize.value;
                     oRepBlkRecInfo.m_cReplicateType   	  = (char)oReplicateType.value;
                     oRepBlkRecInfo.m_strVolBlockPath  	  = oVolBlockPath.value;
                     try {
						 if (!(iniSMSIp.equalsIgnoreCase(""))  &&     !(iniSMSPort.equalsIgnoreCase("")) &&   iniPortInvalid==false)
						 {
							CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+iniSMSIp+": Port :"+port+":");
							CPISIOInterface obj=new CPISIOInterface();
							// Creates the block on the replica using the block ID the database
							// just returned, sent to the ini SMS address.
							obj.ISCreateIntermediateVolBlock1_MT(this.VolumeId,this.ReplicaSite,oRepBlkRecInfo,null,iniSMSIp,port,oVolBlockId.value,Version,false,null);
						 }
						 else
						 {
						 	CPISIOInterface obj=new CPISIOInterface();
							// No valid override: the block is created at the address and port
							// returned by the database.
							obj.ISCreateIntermediateVolBlock1_MT(this.VolumeId,this.ReplicaSite,oRepBlkRecInfo,null,oRepSiteAdd.value,oRepPortId.value,oVolBlockId.value,Version,false,null);
						 }

					 } catch (JPISException ISExcep) {
                        // Block creation failed: record, log and flag this site. The write and
                        // finalise stages are skipped.
                        docRep.m_bDocStatus = false;
                        this.docStatus.addElement(docRep);
                        CPISGeneral.ErrorLog_MT(2,ISExcep.m_nError,"AddDocument_MT","ISCreateIntermediateVolBlock1_MT failed on Site " + ReplicaSite + " " +
                                     msgBuf.toString()+" "+tempBuf.toString(),false,null,ISExcep);
                        this.Error.setValue(true);
                        return;
                    }

    				// Keeps the ID of the block just created, because the write after the loop
    				// targets it. oVolBlockId then gets a fresh holder for the next call's output.
    				lVolBlockId 	= oVolBlockId.value;
					oVolBlockId = new JPDBInteger();
					// Replicates again now that the block exists. A result of 60040 repeats the
					// loop with the values this call returned, and 0 ends it.
					try {
                        // call the replication.
                        JtsIsrvr.NGOISReplicateDocWithVolBlockCreation
                        (
                            cabinetName,        VolumeId,
                            DocIndex,           this.ReplicaSite,
                            lVolBlockId,        (short)0,
                            0,                  (short)0,
                            oVolBlockId,
    						oVolBlockPath,      oDocOffset,
                            oDocSize,           oDocFlag,
                            oRepSiteAdd,        oRepPortId,
                            oVolumeName,        oVolBlockSize,
                            oReplicateType,     lIndex,
                            oSQLStat,           LockBy,
                            ProcId,             oFileExt,
                            oFileType
                        );
				// Same status rule as for the first replication call.
				if ((oSQLStat.value != 0) && (oSQLStat.value!= 60040)) {
                            docRep.m_bDocStatus = false;
                            this.docStatus.addElement(docRep);
					        CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocument_MT",oSQLStat.errorMsg+" -> SQLRepDocWithVolBlockCreation failed on SiteId = "+ReplicaSite+" "+msgBuf.toString()+" "+
											  tempBuf.toString(), false, null);
    						this.Error.setValue(true);
    						return;
    					}
                    } catch (JtsException Excep) {
                        // The server call threw instead of returning a status, and it is handled
                        // like a failed status.
                        int JtsCode = Excep.getErrorCode();
                        docRep.m_bDocStatus = false;
                        this.docStatus.addElement(docRep);
					    CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocument_MT","SQLRepDocWithVolBlockCreation status on SiteId "+ReplicaSite+" : "+
									  Excep.errorMsg + " " + msgBuf.toString()+" "+tempBuf.toString(), false, null, Excep);
                        this.Error.setValue(true);
                        return;
                    } catch (JPISException e) {
                        // Passed up unchanged to the outer handlers.
                        throw e;
                    }
				}
		    } while (oSQLStat.value == 60040);
            try {
				 // Writes the file at the returned offset in the kept block. The ini SMS address
				 // is preferred under the same condition as for block creation.
				 if (!(iniSMSIp.equalsIgnoreCase(""))  &&     !(iniSMSPort.equalsIgnoreCase("")) &&   iniPortInvalid==false) {
					 CPISIOInterface obj = new CPISIOInterface();
					 obj.ISAddDoc1_MT(this.VolumeId,this.ReplicaSite,lVolBlockId,oVolBlockPath.value,this.DocInfo,
							   this.DocDBInfo,this.FileName,oDocOffset.value,iniSMSIp,port,Version);
			     } else {
		            CPISIOInterface obj=new CPISIOInterface();
                    obj.ISAddDoc1_MT(this.VolumeId,this.ReplicaSite,lVolBlockId,oVolBlockPath.value,this.DocInfo,
							   this.DocDBInfo,this.FileName,oDocOffset.value,oRepSiteAdd.value,oRepPortId.value,Version);
                }
            } catch (JPISException ISExcep) {
                // Write failed: record, log and flag this site, and skip finalisation.
                docRep.m_bDocStatus = false;
                this.docStatus.addElement(docRep);
				CPISGeneral.ErrorLog_MT(1,ISExcep.m_nError, "AddDocument_MT",oSQLStat.errorMsg+" SQLFinaliseDoc failed on Site "+ReplicaSite+" "+
                    msgBuf.toString()+" "+tempBuf.toString(),false, null,ISExcep);
				this.Error.setValue(true);
                return;
            }

            try {
                // Finalise the document on the replica site.
                JtsIsrvr.NGOISFinaliseDoc (cabinetName, VolumeId,
                                    ReplicaSite,    DocIndex,
                                    oDocFlag.value, (short)0,
                                    0,              (short)0,
                                    LockBy,         ProcId,
                                    oSQLStat
                                   );
                // Finalisation accepts only status 0. Here even 60040 fails the site.
                if (oSQLStat.value != 0) {
                    docRep.m_bDocStatus = false;
                    this.docStatus.addElement(docRep);
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocument_MT",oSQLStat.errorMsg+"SQLFinaliseDoc failed on Site "+ReplicaSite+" "+
                                  msgBuf.toString(),false, null);
                    this.Error.setValue(true);
                    return;
                }
            } catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                docRep.m_bDocStatus = false;
                this.docStatus.addElement(docRep);
				CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocument_MT","SQLFinaliseDoc status on SiteId "+ReplicaSite+" = "+Excep.errorMsg+" "+
                                msgBuf.toString(),false, null,Excep);
                this.Error.setValue(true);
                return;
            } catch(JPISException e) {
                throw e;
            }
            // Reached only when every stage succeeded, so the entry keeps m_bDocStatus true.
            this.docStatus.addElement(docRep);
            } catch(JtsException Excep) {
                // A JtsException that no inner handler caught, such as one from the first
                // replication call.
                int JtsCode = Excep.getErrorCode();
                docRep.m_bDocStatus = false;
                this.docStatus.addElement(docRep);
				CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocument_MT","SQLReplicateDocument status on Site "+ReplicaSite+" = "+
                                Excep.errorMsg+" "+msgBuf.toString(),false, null,Excep) ;
                this.Error.setValue(true);
                return;
            } catch (java.lang.OutOfMemoryError e) {
                docRep.m_bDocStatus = false;
                this.docStatus.addElement(docRep);
				CPISGeneral.ErrorLog_MT(3,-6018,"AddDocument_MT","Unable to allocate memory to objects "+msgBuf.toString(),false,null,e);
                this.Error.setValue(true);
                return;
            } catch(JPISException e) {
                throw e;
            }
        }
        catch( Exception e )
        {
            // Any other Exception, unchecked ones included, is logged with code -1000 and rethrown
            // as JPISException. No docStatus entry is added and Error is not set on this path.
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "ReplicateFile_MT/Exception", e.getMessage(),false, null,e);
            message = "ReplicateFile_MT/Exception : "  + e.getMessage();
            throw new JPISException(JtsCode, message );
        }
        catch(Error er)
        {
            // Errors other than OutOfMemoryError are wrapped the same way with code -1000.
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "ReplicateFile_MT/Error", er.getMessage(),false, null,er);
            message = "ReplicateFile_MT/Error : "  + er.getMessage();
            throw new JPISException(JtsCode, message );
        }
    }

    /**
     * Buffer counterpart of ReplicateFile_MT, with the same reserve, block-creation loop, write
     * and finalise stages. It writes the static buffer with ISAddDocFromBuffer1_MT, always uses
     * the database's address and port, and also requires the returned user index to equal
     * UserIndex. Error is set only when the write fails, so other handled failures show up only in
     * the docStatus entry.
     */
    public void ReplicateBuffer_MT() throws JPISException {
        int lVolBlockId = -1;
        JPISDocRepStat docRep = new JPISDocRepStat();
        JPDBInteger LockBy = new JPDBInteger();
        JPDBShort   ProcId = new JPDBShort();
        docRep.m_sSiteId = this.ReplicaSite;
        docRep.m_bDocStatus = true;
        JPDBInteger oVolBlockId     = new JPDBInteger();
        JPDBString  oVolBlockPath   = new JPDBString();
        JPDBInteger oDocOffset      = new JPDBInteger();
        JPDBInteger oDocSize        = new JPDBInteger();
        JPDBString  oRepSiteAdd     = new JPDBString();
        JPDBString  oVolumeName     = new JPDBString();
        JPDBShort   oVolBlockSize   = new JPDBShort();
        JPDBChar    oReplicateType  = new JPDBChar();
        JPDBInteger oSQLStat        = new JPDBInteger();
        JPDBChar    oDocFlag        = new JPDBChar();
        JPDBShort   oRepPortId      = new JPDBShort();
       	JPDBString  lIndex          = new JPDBString();
		JPDBString oFileExt          = new JPDBString();
        JPDBString oFileType         = new JPDBString();
		JPDBShort   oSMSType		= new JPDBShort();
		String message = null;

        try {
            // Reserves the document on the replica, filling the output holders declared above.
            JtsIsrvr.NGOISReplicateDocument
            (
            cabinetName,                 VolumeId,
            this.DocIndex,               this.ReplicaSite,
            (short)0,                    0,
            (short)0,
            oVolBlockId,                 oVolBlockPath,
            oDocOffset,                  oDocSize,
            oDocFlag,                    oRepSiteAdd,
            oRepPortId,                  oVolumeName,
            oVolBlockSize,               oReplicateType,
            lIndex,new JPDBShort(),      oSQLStat,
            LockBy,                      ProcId,
            oSMSType,                    oFileExt,
            oFileType
            );
			// Any status other than 0 or 60040 fails the site, without setting Error.
			if ((oSQLStat.value != 0) && (oSQLStat.value != 60040))
            {
                docRep.m_bDocStatus = false;
                this.docStatus.addElement(docRep);
				CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"ReplicateBuffer_MT",oSQLStat.errorMsg+" -> SQLReplicateDocument failed for Site " + ReplicaSite,false, null);
				return;
            }

            if (oSQLStat.value == 0) {
				// Beyond the file path's checks, lIndex must equal UserIndex. For example,
				// UserIndex "12" with lIndex "13" fails with -6015 even when size, address and
				// port match.
				if (oDocSize.value != DocSize || !oRepSiteAdd.value.equals(this.SiteAddress) || oRepPortId.value != this.PortId || !this.UserIndex.equals(lIndex.value))
                {
                    docRep.m_bDocStatus = false;
                    this.docStatus.addElement(docRep);
					CPISGeneral.ErrorLog_MT(3,-6015,"ReplicateBuffer_MT",oSQLStat.errorMsg+"or Return values from database during replication not matching with Input values for Site "+ReplicaSite,false,null);
					return ;
				}
            }

			// Block ID from the first call, used for the write when no 60040 loop runs.
			lVolBlockId 	= oVolBlockId.value;
			JPISRecoverVolBlock	oRepBlkRecInfo	= new JPISRecoverVolBlock();
			String Version = "4.0";
			// Status 60040: an intermediate volume block has to be created on the replica site first
            do {

				// Same 60040 loop as in ReplicateFile_MT, but without the ini SMS override.
				if (oSQLStat.value == 60040) {
                     oRepBlkRecInfo.m_sHomeSite 		  = HomeSite;
                     oRepBlkRecInfo.m_strDefVolumePath 	  = oVolBlockPath.value;
                     oRepBlkRecInfo.m_strVolumeName    	  = oVolumeName.value;
                     oRepBlkRecInfo.m_sVolBlockSize    	  = oVolBlockSize.value;
                     oRepBlkRecInfo.m_cReplicateType   	  = (char)oReplicateType.value;
                     oRepBlkRecInfo.m_strVolBlockPath 	  = oVolBlockPath.value;
                     try {
						CPISIOInterface obj=new CPISIOInterface();
						// The block is created at the address and port returned by the database.
						obj.ISCreateIntermediateVolBlock1_MT(VolumeId,ReplicaSite,oRepBlkRecInfo,null,oRepSiteAdd.value,oRepPortId.value,oVolBlockId.value,Version,false,null);
                     } catch (JPISException ISExcep) {
                        docRep.m_bDocStatus = false;
                        this.docStatus.addElement(docRep);
						CPISGeneral.ErrorLog_MT(2,ISExcep.m_nError,"ReplicateBuffer_MT","ISCreateIntermediateVolBlock_MT failed on Site "+ReplicaSite,false,null,ISExcep);
    					return ;
                    }

    				// Keeps the created block's ID for the write and gives the next call a fresh
    				// output holder.
    				lVolBlockId 	= oVolBlockId.value;
					oVolBlockId = new JPDBInteger();
                    try {
                        // call the replication.
                        JtsIsrvr.NGOISReplicateDocWithVolBlockCreation
                        (
                            cabinetName,        VolumeId,
                            DocIndex,               this.ReplicaSite,
                            lVolBlockId,            (short)0,
                            0,           (short)0,
                            oVolBlockId,        oVolBlockPath,
                            oDocOffset,         oDocSize,
                            oDocFlag,           oRepSiteAdd,
                            oRepPortId,         oVolumeName,
                            oVolBlockSize,      oReplicateType,
                            lIndex,             oSQLStat,
                            LockBy,             ProcId,
                            oFileExt,           oFileType
                        );

						// A further 60040 repeats the loop and 0 ends it. Any other status fails
						// the site.
						if ((oSQLStat.value != 0) && (oSQLStat.value != 60040))
    					{
                            docRep.m_bDocStatus = false;
                            this.docStatus.addElement(docRep);
    						CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"ReplicateBuffer_MT",oSQLStat.errorMsg+"->SQLRepDocWithVolBlockCreation failed on SiteId = "+ReplicaSite,
											  false,null);
    						return ;
    					}
                    } catch (JtsException Excep) {
                        int JtsCode = Excep.getErrorCode();
                        docRep.m_bDocStatus = false;
                        this.docStatus.addElement(docRep);
    				    CPISGeneral.ErrorLog_MT(5, JtsCode, "ReplicateBuffer_MT","SQLRepDocWithVolBlockCreation status on SiteId "+
						    			  ReplicaSite+" : "+Excep.errorMsg, false, null,Excep);
                        return ;
                    } catch(JPISException e) {
                        throw e;
                    }
				}
		    } while (oSQLStat.value == 60040);
            try {
				CPISIOInterface obj=new CPISIOInterface();
				// Sends the in-memory copy made by setup. buffer is set only when setup used
				// REPLICATE_BUFFER, which is also the value that routes run() here.
				obj.ISAddDocFromBuffer1_MT(VolumeId,ReplicaSite,lVolBlockId,oVolBlockPath.value,DocInfo,
									 DocDBInfo,buffer,oDocOffset.value,oRepSiteAdd.value,oRepPortId.value,Version);

            } catch (JPISException ISExcep) {
                docRep.m_bDocStatus = false;
                this.docStatus.addElement(docRep);
				CPISGeneral.ErrorLog_MT(1,ISExcep.m_nError,"ReplicateBuffer_MT","ISAddDocFromBuffer1_MT failed on Site "+ReplicaSite,false,null,ISExcep);
				// The only place in this method that sets Error.
				this.Error.setValue(true);
                return ;
            }
            try {
                // Finalise the document on the replica site.
                JtsIsrvr.NGOISFinaliseDoc
                    (
                    cabinetName,    VolumeId,
                    ReplicaSite,    DocIndex,
                    oDocFlag.value, (short)0,
                    0,              (short)0,
                    LockBy,         ProcId,
                    oSQLStat
                    );
                // Only status 0 completes the replication.
                if (oSQLStat.value != 0) {
                    docRep.m_bDocStatus = false;
                    this.docStatus.addElement(docRep);
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"ReplicateBuffer_MT",oSQLStat.errorMsg+"->SQLFinaliseDoc failed on Site "+ReplicaSite,false,null);
					return ;
                }
            } catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                docRep.m_bDocStatus = false;
                this.docStatus.addElement(docRep);
				CPISGeneral.ErrorLog_MT(5,JtsCode,"ReplicateBuffer_MT","SQLFinaliseDoc status on SiteId "+ReplicaSite+" = "+Excep.errorMsg,false,null,Excep);
				return ;
            } catch(JPISException e) {
                throw e;
            }
            // Reached only when every stage succeeded, so the entry keeps m_bDocStatus true.
            this.docStatus.addElement(docRep);
        } catch(JtsException Excep)	{
                int JtsCode = Excep.getErrorCode();
                docRep.m_bDocStatus = false;
                this.docStatus.addElement(docRep);
				CPISGeneral.ErrorLog_MT(5,JtsCode,"ReplicateBuffer_MT","SQLReplicateDocument status on Site "+ReplicaSite+" = "+Excep.errorMsg,false,null,Excep);
				return ;
        } catch(java.lang.OutOfMemoryError e) {
                docRep.m_bDocStatus = false;
                this.docStatus.addElement(docRep);
				CPISGeneral.ErrorLog_MT(3,-6018,"ReplicateBuffer_MT","Unable to allocate memory to objects",false,null,e);
				return ;
        } catch(JPISException e) {
                // Rethrown as is. Because this handler comes first, the Exception handler below
                // does not log or wrap it.
                throw e;
        } catch( Exception e ) {
                // Any other Exception is logged with code -1000 and rethrown as JPISException,
                // with no docStatus entry added.
                int JtsCode = -1000;
                CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "ReplicateBuffer_MT/Exception", e.getMessage(),false, null,e);
                message = "ReplicateBuffer_MT/Exception : "  + e.getMessage();
                throw new JPISException(JtsCode, message );
        } catch(Error er) {
                int JtsCode = -1000;
                CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "ReplicateBuffer_MT/Error", er.getMessage(),false, null,er);
                message = "ReplicateBuffer_MT/Error : "  + er.getMessage();
                throw new JPISException(JtsCode, message );
        }
    }
}
