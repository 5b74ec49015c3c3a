/*
 * Sends requests from the client to a store-chain server and hands back the replies, as the
 * implementation of IStoreChainClientService on top of TBaseClientService. Every public method
 * follows the same path: it checks the inherited remoteRes and getConnectionStatus(), builds or
 * takes a UDR request struct, wraps it with an SCSCommandType in one of three runner classes from
 * TStoreChainClientLib, calls run() and then reads the runner's fields. The runner's retErr is
 * rethrown unchanged, and its result comes back through retStruct, retIter or received, depending
 * on the runner class. The shared state is the inherited connection and the optional locLog
 * journal, which every method checks for null before logging. Session start adds a random
 * challenge that the server must return encrypted, and the struct is handed back only after that
 * check passes.
 */
package pl.com.galnolix.android.retail.storechainclient;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.logging.Level;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.retail.storechainclient.TStoreChainClientLib.RunDbxReadIterator;
import pl.com.galnolix.android.retail.storechainclient.TStoreChainClientLib.RunDbxReadStruct;
import pl.com.galnolix.android.retail.storechainclient.TStoreChainClientLib.RunDbxSendAndReceiveStruct;
import pl.com.galnolix.android.retail.storechainworker.EStoreServerDsException;
import pl.com.galnolix.android.retail.storechainworker.TStoreChainCommWorker.SCSCommandType;
import pl.com.galnolix.appversioncontrol.IAppVersion;
import pl.com.galnolix.encfile.EEncCryptException;
import pl.com.galnolix.encfile.TEncFileFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.remoteresources.client.TBaseClientService;
import pl.com.galnolix.udr.TBaseUdrTable;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilitiesandroid.R;

class TStoreChainClientService extends TBaseClientService implements IStoreChainClientService {
 
  
  /**
   * Resolved once per instance from the application's string resources, so TApp's context must
   * already be available when the service is constructed. The same text is both logged and used as
   * the exception message for the offline case and for the case where a reply is missing.
   */
  final private String MSG_NOCONNECTION = 
    TApp.getContext().getString(R.string.scs_NoConnection) ;

  
  /**
   * Forwards all connection and identity settings to TBaseClientService. The base constructor
   * takes the key file, password, certificate file and alias before connectTimeout, so the
   * argument order differs from this signature, and any change here must keep the two in line.
   */
  protected TStoreChainClientService(ISrvAdress[] srvAdresses,
       IEventJournal event, String srv_name , int connectTimeout, boolean allowNewConnections,
       IAppVersion appVersion,
       String appType, boolean appStartInQuietMode,
       InputStream privatePassFile, String privatePassword,
       InputStream certificateFile,
       String certificateAlias) throws IOException {
super(srvAdresses, event, srv_name, privatePassFile, privatePassword,
           certificateFile, certificateAlias, connectTimeout, appVersion, appStartInQuietMode,
           appType);
  }

  
  
  
  
  /**
   * Opens the server session for the given workstation. It sends the workstation number, document
   * write mode, premium-invoice flag, database version table, application type and a fresh random
   * challenge. It returns the server's struct only if that struct carries a ClientVerifyResponse
   * which decrypts back to the same challenge, and otherwise throws EStoreServerDsException.
   */
  @Override
  public UdrStruct startSessionAsPrinter(int iStanowisko, String tworzenieDokSprz, 
    boolean premiumInvoiceIndependenceFromLocalSales, boolean allowDifferentVatAndQuant,
    int[] dbVersions, String applicationType) 
    throws EStoreServerDsException {
    
    // The connection guard that every method repeats: when there is no remote resource or the base
    // class reports no connection, it logs at SEVERE and throws before any request is built. The
    // null test comes first, so the status is not queried when nothing was ever set up.
    if(  
      remoteRes == null 
      || !getConnectionStatus()
    ) {
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
    }
    
     TBasicUdrStruct passStruct = new TBasicUdrStruct();
     TBaseUdrTable versionTable = new TBaseUdrTable(UdrStruct.FieldType.INTEGER);
     passStruct.addIntegerValue("PrinterNr", iStanowisko);
     // new String copies the caller's value; a null document mode fails here with a
     // NullPointerException instead of sending an empty field.
     passStruct.addStringValue("DocumentWriteMode", new String(tworzenieDokSprz));
    
     passStruct.addBooleanValue("PosPremiumInvoiceIndependent", premiumInvoiceIndependenceFromLocalSales);
     
     // Adds the database versions to an INTEGER table in array order, so {3, 7} becomes a
     // two-element table. An empty array sends an empty table. If adding an element throws
     // UdrException, the loop ends at that element, and the entries added up to that point are
     // what gets sent.
     try {
       for(int i = 0; i < dbVersions.length; i++)
         versionTable.addElement(dbVersions[i]);
     } catch (UdrException e) {
       
     }
     // The version table is attached after the loop, so it is sent even when the loop stopped
     // early.
     passStruct.addTableValue("ApplicationVersion", versionTable);
     passStruct.addStringValue("ApplicationType", applicationType);
     
     // random challenge which the server must return encrypted
     String clientVerifyPassword = generateClientVerifyPassword();
     // The challenge travels with the request; the same local string is kept so the reply can be
     // compared against it after run() returns.
     passStruct.addStringValue("ClientVerifyPassword", clientVerifyPassword);
     
     // RunDbxReadStruct carries the command and the parameters, and after run() it exposes either
     // retErr or retStruct.
     RunDbxReadStruct thRunner = new RunDbxReadStruct(
       remoteRes, locLog, SCSCommandType.startDbxSessionAsPrinter, passStruct
     );
     // With no listener set, nothing is notified during the call, and the outcome is read from the
     // runner's fields once run() has returned; every method in this class works this way.
     thRunner.listener = null; 
     thRunner.run();
     // A runner error takes precedence over any struct and is rethrown as the same exception
     // object, so the server-side message reaches the caller unchanged.
     if(thRunner.retErr != null)
      throw thRunner.retErr;
     if(thRunner.retStruct != null) {
       try {
         // A reply without a ClientVerifyResponse field is refused with the scs_authVersion
         // message, so a server that does not answer the challenge cannot open a session.
         if(!thRunner.retStruct.hasField("ClientVerifyResponse"))
           throw new EStoreServerDsException(TApp.getContext().getString(R.string.scs_authVersion));
         String clientVerifyResponse = thRunner.retStruct.getFieldStringValue("ClientVerifyResponse");
         // verifyResponse throws on a mismatch or on a decode failure, so the struct below is
         // returned only after the challenge has round-tripped.
         verifyResponse(clientVerifyPassword, clientVerifyResponse);
       }catch (UdrException e) {
         // A UdrException while inspecting or reading the field is reported with the
         // scs_authBadUdr message rather than as a raw UDR error.
         throw new EStoreServerDsException(TApp.getContext().getString(R.string.scs_authBadUdr));
       }
       return thRunner.retStruct;
     }
     
     // blad webservice 
     if(locLog != null)
       locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
     // Reached when the runner finished with neither an error nor a struct; the caller gets the
     // same no-connection message as for an offline start.
     throw new EStoreServerDsException(MSG_NOCONNECTION);
  }
  
  /**
   * Builds the session challenge: BigInteger(64, random) gives a value from 0 to 2^64-1, and
   * toString(32) writes it in base 32 with digits 0-9 and a-v. That gives at most 13 characters,
   * fewer when the high bits are zero; for example 1023 = 31*32+31 becomes "vv". A new
   * SecureRandom is created on each call, and the annotation silences Android lint's TrulyRandom
   * warning for it.
   */
  @SuppressLint("TrulyRandom")
  private String generateClientVerifyPassword() {
    SecureRandom random = new SecureRandom();
    return new BigInteger(64, random).toString(32);
  }
  
  /**
   * Checks the server's answer to the challenge by decrypting it with
   * TEncFileFactory.decryptPasswd and a fixed key literal, then comparing the result with the
   * original string. Decryption failures, whether EEncCryptException or a RuntimeException, are
   * reported with the scs_authDecodeErr message; a value that decodes but differs is reported with
   * scs_authBadResponse.
   */
  private void verifyResponse(String clientVerifyPassword, String response) 
      throws EStoreServerDsException {
    try {
      String decoded = TEncFileFactory.decryptPasswd(response, "<client-verify-key>");
      // The challenge is the receiver of equals because it is generated locally and is never null,
      // while the decoded value comes from the server.
      if(!clientVerifyPassword.equals(decoded))
        throw new EStoreServerDsException(
          TApp.getContext().getString(R.string.scs_authBadResponse)
          );
    } catch (EEncCryptException | RuntimeException e) {
      throw new EStoreServerDsException(
        TApp.getContext().getString(R.string.scs_authDecodeErr)
        );
    }
  }

  /**
   * Ends the server session and asks the server to record the time of this last successful
   * exchange. A struct returned by the runner is ignored; only retErr makes this method fail, so a
   * missing reply here counts as success.
   */
  @Override
  public void stopSession() throws EStoreServerDsException {

    if(
      remoteRes == null 
      || !getConnectionStatus()
    ) {
      if (locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
    }

    TBasicUdrStruct passStruct = new TBasicUdrStruct();
    passStruct.addBooleanValue("saveLastCommunicationSuccessTime", true);
    
    RunDbxReadStruct thRunner = new RunDbxReadStruct(
        remoteRes, locLog, SCSCommandType.stopDbxSession, passStruct
    );
    thRunner.listener = null; 
    thRunner.run();
    if(thRunner.retErr != null)
      throw thRunner.retErr;
  }


  /**
   * Sends the local clock as ClientTime and returns the server's struct, which the caller reads
   * for the server's time. A missing reply without an error is reported as no connection.
   */
  @Override
  public UdrStruct sendAndReadTime(IDateTime localTime) throws EStoreServerDsException {

    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      // wykonywanie zapytania o czas
      TBasicUdrStruct passStruct = new TBasicUdrStruct();
      passStruct.addDateValue("ClientTime", localTime.getTime());
      
      RunDbxReadStruct thRunner = new RunDbxReadStruct(
         remoteRes, locLog, SCSCommandType.sendAndReadTime, passStruct
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
        throw thRunner.retErr;
      if(thRunner.retStruct != null)
        return thRunner.retStruct;
      
      // blad webservice 
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
  }


  /**
   * Fetches the unit-name list as an iterator, with no request parameters (the runner receives
   * null). The iterator is returned open, exactly as the runner produced it; this method never
   * closes it.
   */
  @Override
  public UdrClosableIterator readUnitNames() throws EStoreServerDsException {
    if(  
      remoteRes == null 
      || !getConnectionStatus()
    ) {
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
    }

     TBasicUdrStruct passStruct = null;
  
     // RunDbxReadIterator delivers its result through retIter instead of retStruct; every list
     // read in this class uses it the same way.
     RunDbxReadIterator thRunner = new RunDbxReadIterator(
       remoteRes, locLog, SCSCommandType.readUnitNames, passStruct
     );
     thRunner.listener = null; 
     thRunner.run();
     if(thRunner.retErr != null)
      throw thRunner.retErr;
     if(thRunner.retIter != null)
       return thRunner.retIter;
    
     // blad webservice 
     if(locLog != null)
       locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
     throw new EStoreServerDsException(MSG_NOCONNECTION);
  }


  /**
   * Reads the VAT rate list with no parameters and returns the runner's iterator, or throws the
   * no-connection error when the runner gave neither an error nor an iterator.
   */
  @Override
  public UdrClosableIterator readVatRates() throws EStoreServerDsException {

    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      RunDbxReadIterator thRunner = new RunDbxReadIterator(
           remoteRes, locLog, SCSCommandType.readVatRates, null
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
        throw thRunner.retErr;
      if(thRunner.retIter != null)
        return thRunner.retIter;
      
      // blad webservice 
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
  }


  /**
   * Reads the profile list filtered by the parameter group "authorities_mPos". readOperators sends
   * the same group under a different command, so the two stay paired if the group name changes.
   */
  @Override
  public UdrClosableIterator readProfiles() throws EStoreServerDsException {

    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      TBasicUdrStruct passStruct = new TBasicUdrStruct();
      passStruct.addStringValue("paramGroup", "authorities_mPos");
      
      RunDbxReadIterator thRunner = new RunDbxReadIterator(
         remoteRes, locLog, SCSCommandType.readProfiles, passStruct
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
        throw thRunner.retErr;
      if(thRunner.retIter != null)
        return thRunner.retIter;
      
      // blad webservice 
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
  }

  /**
   * Reads the operator list; the request matches readProfiles except for the command type.
   */
  @Override
  public UdrClosableIterator readOperators() 
       throws EStoreServerDsException {

    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      TBasicUdrStruct passStruct = new TBasicUdrStruct();
      passStruct.addStringValue("paramGroup", "authorities_mPos");
      
      RunDbxReadIterator thRunner = new RunDbxReadIterator(
        remoteRes, locLog, SCSCommandType.readOperators, passStruct
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      if(thRunner.retIter != null)
       return thRunner.retIter;
     
      // blad webservice 
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
  }


  /**
   * Reads the product groups with a null parameter struct; a null retIter without an error is
   * treated as no connection.
   */
  @Override
  public UdrClosableIterator readProductGroups() 
       throws EStoreServerDsException {

    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxReadIterator thRunner = new RunDbxReadIterator(
        remoteRes, locLog, SCSCommandType.readProductGroups, null
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      if(thRunner.retIter != null)
       return thRunner.retIter;
     
      // blad webservice 
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
  }


  /**
   * Reads products changed since startTime, continuing after lastTowId. The flag is inverted on
   * the way out: readBoughtProducts=true sends PominPrzydzialAsort=false, and false sends true.
   */
  @Override
  public UdrClosableIterator readProductsByTime(IDateTime startTime,
      int lastTowId, boolean readBoughtProducts) 
      throws EStoreServerDsException {
    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      TBasicUdrStruct passStruct = new TBasicUdrStruct();
      passStruct.addDateValue("StartTime", startTime.getTime());
      passStruct.addIntegerValue("LastTowId", lastTowId);
      // Keep the negation; the server field is the opposite of the method parameter.
      passStruct.addBooleanValue("PominPrzydzialAsort", !readBoughtProducts);
      
      RunDbxReadIterator thRunner = new RunDbxReadIterator(
        remoteRes, locLog, SCSCommandType.readProductsByTime, passStruct
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      if(thRunner.retIter != null)
       return thRunner.retIter;
     
      // blad webservice 
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
  }



  /**
   * Reads customers changed since startTime. The boolean goes out under the key
   * readAllCustomerType, which is spelled differently from the parameter name.
   */
  @Override
  public UdrClosableIterator readCustomersByTime(IDateTime startTime,
                                                 boolean readAllokCustomersTypes)
      throws EStoreServerDsException {
    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      TBasicUdrStruct passStruct = new TBasicUdrStruct();
      passStruct.addDateValue("StartTime", startTime.getTime());
      passStruct.addBooleanValue("readAllCustomerType", readAllokCustomersTypes);
      
      RunDbxReadIterator thRunner = new RunDbxReadIterator(
        remoteRes, locLog, SCSCommandType.readCustomersByTime, passStruct
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      if(thRunner.retIter != null)
       return thRunner.retIter;
     
      // blad webservice 
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
  }


  /**
   * Reads one gastro set by its id through RunDbxReadStruct and returns the single struct, not an
   * iterator.
   */
  @Override
  public UdrStruct readDataForGastroSet(int gastroSetId)
      throws EStoreServerDsException {
    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      TBasicUdrStruct passStruct = new TBasicUdrStruct();
      passStruct.addIntegerValue("gastroSetId", gastroSetId);
      
      RunDbxReadStruct thRunner = new RunDbxReadStruct(
        remoteRes, locLog, SCSCommandType.readDataForGastroSet, passStruct
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      if(thRunner.retStruct != null)
       return thRunner.retStruct;
     
      // blad webservice 
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
  }


  /**
   * Reads the payment forms with no parameters; the result handling matches the other list reads.
   */
  @Override
  public UdrClosableIterator readPaymentForms() throws EStoreServerDsException {
    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxReadIterator thRunner = new RunDbxReadIterator(
        remoteRes, locLog, SCSCommandType.readPaymentForms, null
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      if(thRunner.retIter != null)
       return thRunner.retIter;
     
      // blad webservice 
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
  }


  /**
   * Reads the currency list with no parameters and returns the runner's iterator unchanged.
   */
  @Override
  public UdrClosableIterator readCurrencies() 
       throws EStoreServerDsException {
    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxReadIterator thRunner = new RunDbxReadIterator(
        remoteRes, locLog, SCSCommandType.readCurrencies, null
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      if(thRunner.retIter != null)
       return thRunner.retIter;
     
      // blad webservice 
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
  }



  /**
   * Reads customer card formats through RunDbxSendAndReceiveStruct, whose reply arrives in
   * received. It sends an empty struct rather than null. The INFO log entry is written before the
   * connection guard, so the call appears in the journal even when it then fails offline.
   */
  @Override
  public UdrStruct readCustomerCardFormats() 
      throws EStoreServerDsException {

    if(locLog != null)
      locLog.logEvent(Level.INFO, "[readCustomerCardFormats]");

    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      TBasicUdrStruct passStruct = new TBasicUdrStruct();
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.readCustomerCardFormats, passStruct
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      if(thRunner.received != null)
       return thRunner.received;
     
      // blad webservice 
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
  }


  /**
   * Reads the discount levels with no parameters and returns the runner's iterator.
   */
  @Override
  public UdrClosableIterator readDiscountLevel() throws EStoreServerDsException {
    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxReadIterator thRunner = new RunDbxReadIterator(
        remoteRes, locLog, SCSCommandType.readDiscountLevel, null
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      if(thRunner.retIter != null)
       return thRunner.retIter;
     
      // blad webservice 
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
  }


  /**
   * Reads the loyalty-system discount rules; the caller's udrTime struct is the request itself and
   * is passed on unchanged.
   */
  @Override
  public UdrClosableIterator readWebRulesDiscountLoyaltySystem(UdrStruct udrTime) 
      throws EStoreServerDsException {
    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxReadIterator thRunner = new RunDbxReadIterator(
        remoteRes, locLog, SCSCommandType.readWebRulesDiscountLoyaltySystem, udrTime
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      if(thRunner.retIter != null)
       return thRunner.retIter;
     
      // blad webservice 
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
  }


  /**
   * Reads document number formats; a missing iterator without an error becomes the no-connection
   * exception.
   */
  @Override
  public UdrClosableIterator readDocNumberFormats() throws EStoreServerDsException {
    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxReadIterator thRunner = new RunDbxReadIterator(
        remoteRes, locLog, SCSCommandType.readDocNumberFormats, null
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      if(thRunner.retIter != null)
       return thRunner.retIter;
     
      // blad webservice 
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
  }


  /**
   * Sends a receipt and returns the server's reply. The reply is returned as is, even when null,
   * because unlike the read methods this method does not turn a missing reply into an exception.
   * The FINER diagnostic is built only when there is a journal.
   */
  @Override
  public UdrStruct dbxSendReceipt(UdrStruct receipt) 
        throws EStoreServerDsException {

    if(locLog != null) {
      String diag = "[dbxSendReceipt]";
      try {
        // Both fields are read before anything is appended; if either read throws, the diagnostic
        // stays as the bare tag. For example, PosId 3 and SystemNumber 120 give "[dbxSendReceipt]
        // PosId=3, ReceiptId=120".
        int sId = receipt.getFieldIntegerValue("PosId");
        int iId = receipt.getFieldIntegerValue("SystemNumber");
        StringBuilder sb = new StringBuilder(" PosId=");
        sb.append(Integer.toString(sId));
        sb.append(", ReceiptId=");
        sb.append(Integer.toString(iId));
        
        diag += sb.toString();
      } catch(Throwable exc) {
      }
      locLog.logEvent(Level.FINER, diag);
    }

    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.sendReceipt, receipt
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      return thRunner.received;
      
  }


  /**
   * Sends an invoice and returns the reply as is, possibly null, after logging a FINER line with
   * the same PosId and SystemNumber fields as receipts, labelled the same way.
   */
  @Override
  public UdrStruct dbxSendInvoice(UdrStruct invoice) 
        throws EStoreServerDsException {

    if(locLog != null) {
      StringBuilder diag = new StringBuilder("[dbxSendInvoice]");
      try {
        int sId = invoice.getFieldIntegerValue("PosId");
        int iId = invoice.getFieldIntegerValue("SystemNumber");
        // Unlike dbxSendReceipt, each part is appended as it is read; if SystemNumber fails after
        // PosId succeeded, the logged line keeps the partial " PosId=..." text.
        diag.append(" PosId=");
        diag.append(Integer.toString(sId));
        diag.append(", ReceiptId=");
        diag.append(Integer.toString(iId));
      } catch(Throwable exc) {
      }
      locLog.logEvent(Level.FINER, diag.toString());
    }
    
    if(
      remoteRes == null 
      || !getConnectionStatus()
    ) {
      if (locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
    }

    RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
      remoteRes, locLog, SCSCommandType.sendInvoice, invoice
    );
    thRunner.listener = null; 
    thRunner.run();
    if(thRunner.retErr != null)
     throw thRunner.retErr;
    return thRunner.received;
    
}


  /**
   * Sends the local database identifier as the UUID's canonical 36-character string under
   * PosDbUUID and returns the reply as is; nothing is logged before the guard here.
   */
  @Override
  public UdrStruct dbxSendDbUUID(UUID posDbUUID) throws EStoreServerDsException {
    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      TBasicUdrStruct passStruct = new TBasicUdrStruct();
      passStruct.addStringValue("PosDbUUID", posDbUUID.toString());
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.sendPosDbUUID, passStruct
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      return thRunner.received;
      
  }
  

  /**
   * Sends a customer record, writing an INFO entry first, and returns the server's reply, which
   * may be null.
   */
  @Override
  public UdrStruct dbxSendCustomer(UdrStruct customer) 
        throws EStoreServerDsException {

    if(locLog != null)
      locLog.logEvent(Level.INFO, "[dbxSendCustomer]");

    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.sendCustomer, customer
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      return thRunner.received;
      
  }


  /**
   * Sends an operator record and returns the reply.
   */
  @Override
  public UdrStruct dbxSendOperator(UdrStruct operator) 
        throws EStoreServerDsException {
    if(locLog != null)
      locLog.logEvent(Level.INFO, "[dbxSendOperator]");

    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.sendOperator, operator
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      
      // An empty reply with no fields is turned into null, so a caller needs only one test for "no
      // data back".
      return thRunner.received != null && thRunner.received.asIterator().hasNext()
        ? thRunner.received
        : null
        ;
  }


  /**
   * Sends a product record and returns the reply as is, possibly null.
   */
  @Override
  public UdrStruct dbxSendProduct(UdrStruct product) 
        throws EStoreServerDsException {
    if(locLog != null)
      locLog.logEvent(Level.INFO, "[dbxSendProduct]");

    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.sendProduct, product
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      return thRunner.received;
      
  }


  /**
   * Sends the daily fiscal report; the entry is logged at FINER, unlike most send methods, which
   * log at INFO.
   */
  @Override
  public UdrStruct dbxSendDailyFiscalReport(UdrStruct rdrStruct)
      throws EStoreServerDsException {
    
    if(locLog != null)
      locLog.logEvent(Level.FINER, "[dbxSendDailyFiscalReport]");

    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.sendDailyFiscalReport, rdrStruct
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      return thRunner.received;
  }


  /**
   * Reads the barcode formats with no parameters and returns the runner's iterator.
   */
  @Override
  public UdrClosableIterator readBarcodeFormats() throws EStoreServerDsException {
    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxReadIterator thRunner = new RunDbxReadIterator(
        remoteRes, locLog, SCSCommandType.readBarcodeFormats, null
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      if(thRunner.retIter != null)
       return thRunner.retIter;
     
      // blad webservice 
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
  }


  /**
   * Registers this POS with the server using the caller's struct. Unlike the dbxSend methods, a
   * missing reply is an error here and is reported as no connection; the other clPos methods below
   * work the same way.
   */
  @Override
  public UdrStruct clPosRegister(UdrStruct posRegister) 
      throws EStoreServerDsException {
    if(locLog != null)
      locLog.logEvent(Level.INFO, "[clPosRegister]");

    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.clPosRegister, posRegister
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      if(thRunner.received != null)
       return thRunner.received;
      
      // blad webservice 
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
  }


  /**
   * Unregisters this POS and returns the server's confirmation struct, or throws when there is
   * none.
   */
  @Override
  public UdrStruct clPosUnRegister(UdrStruct param)
      throws EStoreServerDsException {
    if(locLog != null)
      locLog.logEvent(Level.INFO, "[clPosUnRegister]");

    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.clPosUnRegister, param
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      if(thRunner.received != null)
       return thRunner.received;
      
      // blad webservice 
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
  }


  /**
   * Sends the caller's login request and returns the server's answer; a null answer without an
   * error is reported as no connection.
   */
  @Override
  public UdrStruct clPosLoginRequest(UdrStruct param)
      throws EStoreServerDsException {
    if(locLog != null)
      locLog.logEvent(Level.INFO, "[clPosLoginRequest]");

    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.clPosLoginRequest, param
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      if(thRunner.received != null)
       return thRunner.received;
      
      // blad webservice 
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
  }

  
  /**
   * Asks the server to start an exchange session and returns its reply, throwing when none
   * arrives.
   */
  @Override
  public UdrStruct clPosInitExchangeSession(UdrStruct param)
      throws EStoreServerDsException {
    if(locLog != null)
      locLog.logEvent(Level.INFO, "[clPosInitExchangeSession]");

    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.clPosInitExchangeSession, param
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      if(thRunner.received != null)
       return thRunner.received;
      
      // blad webservice 
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
  }

  
  /**
   * Checks the connection with the caller's struct and returns the server's reply; success depends
   * on both the local guard and a non-null reply.
   */
  @Override
  public UdrStruct clPosVerifyConnect(UdrStruct param)
      throws EStoreServerDsException {
    if(locLog != null)
      locLog.logEvent(Level.INFO, "[clPosVerifyConnect]");

    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.clPosVerifyConnect, param
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      if(thRunner.received != null)
       return thRunner.received;
      
      // blad webservice 
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
  }

  

  /**
   * Starts the data exchange and returns the server's reply, which is required; a null reply
   * throws the no-connection error.
   */
  @Override
  public UdrStruct clPosStartDataExchange(UdrStruct param)
        throws EStoreServerDsException {
    if(locLog != null)
      locLog.logEvent(Level.INFO, "[clPosStartDataExchange]");

    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.clPosStartDataExchange, param
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      if(thRunner.received != null)
       return thRunner.received;
      
      // blad webservice 
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
  }



  /**
   * Sends the VAT rate setup struct and returns the server's reply. A null reply is an error here,
   * as in the other initDb methods that return a struct.
   */
  @Override
  public UdrStruct initDbVatRate(UdrStruct param)
        throws EStoreServerDsException {
    if(locLog != null)
      locLog.logEvent(Level.INFO, "[initDbVatRate]");

    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.initDbVatRate, param
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      if(thRunner.received != null)
       return thRunner.received;
      
      // blad webservice 
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
  }


  /**
   * Sends the unit name setup struct and requires a reply, as initDbVatRate does.
   */
  @Override
  public UdrStruct initDbUnitName(UdrStruct param)
        throws EStoreServerDsException {
    if(locLog != null)
      locLog.logEvent(Level.INFO, "[initDbUnitName]");

    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.initDbUnitName, param
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      if(thRunner.received != null)
       return thRunner.received;
      
      // blad webservice 
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
  }


  /**
   * Sends a product group setup struct and returns the server's reply or throws.
   */
  @Override
  public UdrStruct initDbProductGroup(UdrStruct param)
        throws EStoreServerDsException {
    if(locLog != null)
      locLog.logEvent(Level.INFO, "[initDbProductGroup]");

    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.initDbProductGroup, param
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      if(thRunner.received != null)
       return thRunner.received;
      
      // blad webservice 
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
  }


  /**
   * Sends a currency setup struct; the reply is required and returned.
   */
  @Override
  public UdrStruct initDbCurrency(UdrStruct param)
        throws EStoreServerDsException {
    if(locLog != null)
      locLog.logEvent(Level.INFO, "[initDbCurrency]");

    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.initDbCurrency, param
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      if(thRunner.received != null)
       return thRunner.received;
      
      // blad webservice 
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
  }


  /**
   * Sends a payment form setup struct; the reply is required and returned.
   */
  @Override
  public UdrStruct initDbPaymentForm(UdrStruct param)
        throws EStoreServerDsException {
    if(locLog != null)
      locLog.logEvent(Level.INFO, "[initDbPaymentForm]");

    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.initDbPaymentForm, param
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      if(thRunner.received != null)
       return thRunner.received;
      
      // blad webservice 
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
  }


  /**
   * Sends a barcode format setup struct; the reply is required and returned.
   */
  @Override
  public UdrStruct initDbBarcodeFormat(UdrStruct param)
        throws EStoreServerDsException {
    if(locLog != null)
      locLog.logEvent(Level.INFO, "[initDbBarcodeFormat]");

    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.initDbBarcodeFormat, param
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      if(thRunner.received != null)
       return thRunner.received;
      
      // blad webservice 
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
  }


  /**
   * Sends the product group tree. There is no return value, so any reply is discarded, and only a
   * runner error or the offline guard makes the call fail.
   */
  @Override
  public void initDbProductGroupTree(UdrStruct param)
      throws EStoreServerDsException {
    if(locLog != null)
      locLog.logEvent(Level.INFO, "[initDbProductGroupTree]");

    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.initDbProductGroupTree, param
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
  }


  /**
   * Sends gastro set data; the reply is discarded, and success means only that the runner reported
   * no error.
   */
  @Override
  public void initDbGastroSet(UdrStruct param)
        throws EStoreServerDsException {
    if(locLog != null)
      locLog.logEvent(Level.INFO, "[initDbGastroSet]");

    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.initDbGastroSet, param
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
  }


  /**
   * Sends a customer card format and returns the server's reply, throwing the no-connection error
   * when the reply is missing.
   */
  @Override
  public UdrStruct initDbCustomerCardFormat(UdrStruct customerCardFormat)
      throws EStoreServerDsException {
    if(locLog != null)
      locLog.logEvent(Level.INFO, "[initDbCustomerCardFormat]");

    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
          remoteRes, locLog, SCSCommandType.initDbCustomerCardFormat, customerCardFormat
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
        throw thRunner.retErr;
      if(thRunner.received != null)
        return thRunner.received;
      
      // blad webservice 
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
  }


  /**
   * Sends discount level data; as with the other void initDb methods, the reply is not examined.
   */
  @Override
  public void initDbDiscountLevel(UdrStruct param)
      throws EStoreServerDsException {
    if(locLog != null)
      locLog.logEvent(Level.INFO, "[initDbDiscountLevel]");

    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.initDbDiscountLevel, param
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
  }


  /**
   * Sends a rule struct and requires a reply, which is returned to the caller.
   */
  @Override
  public UdrStruct initDbRegula(UdrStruct regula)
      throws EStoreServerDsException {
    if(locLog != null)
      locLog.logEvent(Level.INFO, "[initDbRegula]");

    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.initDbRegula, regula
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      if(thRunner.received != null)
       return thRunner.received;
      
      // blad webservice 
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
  }


  /**
   * Writes local parameters on the server; the reply is ignored, and only retErr or the guard can
   * make it fail.
   */
  @Override
  public void localParamWrite(UdrStruct param)
        throws EStoreServerDsException {
    if(locLog != null)
      locLog.logEvent(Level.INFO, "[localParamWrite]");

    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.localParamWrite, param
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
  }


  /**
   * Reads local parameters selected by the caller's struct; unlike localParamWrite, a missing
   * reply is an error.
   */
  @Override
  public UdrStruct localParamRead(UdrStruct param)
      throws EStoreServerDsException {
    if(locLog != null)
      locLog.logEvent(Level.INFO, "[localParamRead]");

    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.localParamRead, param
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      if(thRunner.received != null)
       return thRunner.received;
      
      // blad webservice 
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
  }


  /**
   * Reads shop information through RunDbxReadStruct. ShopNr is sent only when shopId is not null,
   * so a null id sends an empty struct. The log tag differs from the method name, which matters
   * when searching the journal.
   */
  @Override
  public UdrStruct readShopInfo(Integer shopId) 
        throws EStoreServerDsException {

    if(locLog != null)
      locLog.logEvent(Level.INFO, "[dbxReadShopInfo]");

    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
    
      TBasicUdrStruct passStruct = new TBasicUdrStruct();
      if(shopId != null)
       passStruct.addIntegerValue("ShopNr", shopId);
      
      RunDbxReadStruct thRunner = new RunDbxReadStruct(
        remoteRes, locLog, SCSCommandType.readShopInfo, passStruct
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      if(thRunner.retStruct != null)
       return thRunner.retStruct;
    
     // blad webservice 
     if(locLog != null)
       locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
     throw new EStoreServerDsException(MSG_NOCONNECTION);
  }


  /**
   * Reads the receipt footer by sending an empty struct through the send-and-receive runner; a
   * null reply throws.
   */
  @Override
  public UdrStruct readReceiptFooter() throws EStoreServerDsException {
    if(locLog != null)
      locLog.logEvent(Level.INFO, "[readReceiptFooter]");
    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      TBasicUdrStruct param = new TBasicUdrStruct();
      
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.readReceiptFooter, param
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      if(thRunner.received != null)
       return thRunner.received;
      
      // blad webservice 
      if(locLog != null)
        locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
      throw new EStoreServerDsException(MSG_NOCONNECTION);
  }


  /**
   * Sends the e-copy of a fiscal report and returns the reply, or null when the reply is missing
   * or has no fields.
   */
  @Override
  public UdrStruct dbxSendEKopiaRaportuFiskalnego(UdrStruct param)
      throws EStoreServerDsException {
    if(locLog != null)
      locLog.logEvent(Level.INFO, "[dbxSendEKopiaRaportuFiskalnego]");
    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.sendEKopiaRaportuFiskalnego, param
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      return thRunner.received != null && thRunner.received.asIterator().hasNext() ? thRunner.received : null;
  }


  /**
   * Sends an inventory document; as in dbxSendOperator, an empty reply is returned as null.
   */
  @Override
  public UdrStruct dbxSendInventory(UdrStruct inventory)
      throws EStoreServerDsException {
    if(locLog != null)
      locLog.logEvent(Level.INFO, "[dbxSendInventory]");
    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.sendInventory, inventory
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      return thRunner.received != null && thRunner.received.asIterator().hasNext() ? thRunner.received : null;
  }


  /**
   * Sends an external issue document; a missing or empty reply is returned as null, not thrown.
   */
  @Override
  public UdrStruct dbxSendExternalIssue(UdrStruct issue)
      throws EStoreServerDsException {
    if(locLog != null)
      locLog.logEvent(Level.INFO, "[dbxSendExternalIssue]");
    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.sendExternalIssue, issue
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      return thRunner.received != null && thRunner.received.asIterator().hasNext() ? thRunner.received : null;
  }


  /**
   * Sends a VAT invoice under the sendInvoiceVAT command; a missing or empty reply is returned as
   * null.
   */
  @Override
  public UdrStruct dbxSendInvoiceVat(UdrStruct invoice)
      throws EStoreServerDsException {
    if(locLog != null)
      locLog.logEvent(Level.INFO, "[dbxSendInvoiceVat]");
    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.sendInvoiceVAT, invoice
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      return thRunner.received != null && thRunner.received.asIterator().hasNext() ? thRunner.received : null;
  }


  /**
   * Sends a receipt refund; the reply is returned only if it has at least one field, otherwise
   * null.
   */
  @Override
  public UdrStruct dbxSendReceiptRefund(UdrStruct refund)
      throws EStoreServerDsException {
    if(locLog != null)
      locLog.logEvent(Level.INFO, "[dbxSendReceiptRefund]");
    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.sendReceiptRefund, refund
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
      return thRunner.received != null && thRunner.received.asIterator().hasNext() ? thRunner.received : null;
  }


  /**
   * Asks the server to delete fiscal report e-copies selected by the caller's struct; the method
   * name and the command constant are spelled differently, and the reply is ignored.
   */
  @Override
  public void deleteEKopieRaportFiskalny(UdrStruct param)
      throws EStoreServerDsException {
    if(locLog != null)
      locLog.logEvent(Level.INFO, "[deleteEKopieRaportFiskalny]");
    if(
        remoteRes == null 
        || !getConnectionStatus()
      ) {
        if (locLog != null)
          locLog.logEvent(Level.SEVERE, MSG_NOCONNECTION);
        throw new EStoreServerDsException(MSG_NOCONNECTION);
      }
      
      RunDbxSendAndReceiveStruct thRunner = new RunDbxSendAndReceiveStruct(
        remoteRes, locLog, SCSCommandType.deleteEKopieRaportuFiskalnego, param
      );
      thRunner.listener = null; 
      thRunner.run();
      if(thRunner.retErr != null)
       throw thRunner.retErr;
  }
  
}
