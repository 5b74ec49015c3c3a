// Stand-in for the store-chain server (the chain's back office), which is not part of this
// program. The POS reaches it through the remote resources service as the resource of type
// "RemoteDataSource" named TStoreChainCommWorker.getStoreChainServerName(). This is that resource,
// hosted by the project's own remote resources server (TResourcesServerFactory) on a loopback
// port. Each request is a struct with "Function" and "Params" (TStoreChainCommWorker.createUdr);
// it reads the function through TStoreChainCommWorker.getCommandByName and answers the way the
// client reads answers: "Result" true and a "Return" struct, or rows as an iterator, or "Result"
// false with an "Exception" struct (TStoreChainCommWorker.generateUdrFromException).
// Served: StartDbxSessionAsPrinter (the client's challenge "ClientVerifyPassword" sent back
// encrypted with the verification key given to start(); the reply also echoes "PrinterNr"),
// SendAndReadTime ("ServerTime" = this machine's clock, "ClientTime" = the time it received),
// ReadVatRates (the rates held by the stand-in, one row each: "Symbol", "Stawka"), StopDbxSession.
// Any other function is refused. Every function received is kept in functions().
package pl.com.galnolix.standin.storechain;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.com.galnolix.android.retail.storechainworker.EStoreServerDsException;
import pl.com.galnolix.android.retail.storechainworker.TStoreChainCommWorker;
import pl.com.galnolix.appversioncontrol.TAppVersionFactory;
import pl.com.galnolix.encfile.TEncFileFactory;
import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.remoteresources.server.AResourceServerSide;
import pl.com.galnolix.remoteresources.server.IRemoteTask;
import pl.com.galnolix.remoteresources.server.IResourcesServerController;
import pl.com.galnolix.remoteresources.server.TResourcesServerFactory;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrFactory;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udrchannel.UdrChannelFactory;

public class StoreChainServerStandIn extends AResourceServerSide {

    private final String verifyKey;
    private final String[][] vatRates;
    private final List<String> functions = new CopyOnWriteArrayList<String>();

    /**
     * verifyKey: the key the server encrypts the client's challenge with; vatRates: rows of
     * {symbol, rate}.
     */
    public StoreChainServerStandIn(String verifyKey, String[][] vatRates) {
        init(TStoreChainCommWorker.getStoreChainServerName(), "RemoteDataSource");
        this.verifyKey = verifyKey;
        this.vatRates = vatRates;
    }

    /** Starts a remote resources server on the port (XML channel, uncompressed) hosting the resource. */
    public static IResourcesServerController start(int port, StoreChainServerStandIn resource) throws Exception {
        IResourcesServerController server = TResourcesServerFactory.createResourcesServerController(
                EventJournalFactory.createTypeDependentEventJournal("SCS", null), port,
                TAppVersionFactory.createAppVersion(1, 0, 0, 0), UdrChannelFactory.createIdConverter(),
                false, 0, false, false);
        server.addResourceServerSide(resource);
        return server;
    }

    /** The functions received, in order. */
    public List<String> functions() {
        return functions;
    }

    @Override
    public void executeRemoteTask(IRemoteTask task) {
        try {
            UdrStruct request = task.getUdrStructTask();
            String function = request.getFieldStringValue("Function");
            functions.add(function);
            try {
                UdrStruct params = TStoreChainCommWorker.getParams(request);
                switch (TStoreChainCommWorker.getCommandByName(function)) {
                case startDbxSessionAsPrinter: {
                    TBasicUdrStruct ret = new TBasicUdrStruct();
                    ret.addIntegerValue("PrinterNr", params.getFieldIntegerValue("PrinterNr"));
                    ret.addStringValue("ClientVerifyResponse",
                            TEncFileFactory.encryptPasswd(params.getFieldStringValue("ClientVerifyPassword"), verifyKey));
                    task.notifyUdrStructTask(ok(ret));
                    break;
                }
                case sendAndReadTime: {
                    TBasicUdrStruct ret = new TBasicUdrStruct();
                    ret.addDateValue("ServerTime", new Date());
                    ret.addDateValue("ClientTime", params.getFieldDateValue("ClientTime"));
                    task.notifyUdrStructTask(ok(ret));
                    break;
                }
                case readVatRates: {
                    ArrayList<UdrStruct> rows = new ArrayList<UdrStruct>();
                    for (String[] rate : vatRates) {
                        TBasicUdrStruct row = new TBasicUdrStruct();
                        row.addStringValue("Symbol", rate[0]);
                        row.addBigDecimalValue("Stawka", new BigDecimal(rate[1]));
                        rows.add(row);
                    }
                    task.notifyUdrClosableIteratorTask(UdrFactory.udrStructArrayList2ClosableIterator(rows));
                    break;
                }
                case stopDbxSession:
                    task.notifyUdrStructTask(ok(new TBasicUdrStruct()));
                    break;
                default:
                    throw new EStoreServerDsException("Funkcja nieobsługiwana przez serwer: " + function);
                }
            } catch (Exception e) {
                TBasicUdrStruct refused = new TBasicUdrStruct();
                refused.addBooleanValue("Result", false);
                refused.addStructValue("Exception", TStoreChainCommWorker.generateUdrFromException(e));
                task.notifyUdrStructTask(refused);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static UdrStruct ok(UdrStruct ret) {
        TBasicUdrStruct answer = new TBasicUdrStruct();
        answer.addBooleanValue("Result", true);
        answer.addStructValue("Return", ret);
        return answer;
    }

    @Override
    protected void onReleaseResource() {
    }
}
