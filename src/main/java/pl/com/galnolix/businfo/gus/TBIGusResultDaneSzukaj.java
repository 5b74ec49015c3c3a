/*
 * Reads a DaneSzukaj search answer and exposes the REGON, the entity type and the silo number of
 * the "dane" record. The transaction uses these to pick which full report to fetch.
 */
package pl.com.galnolix.businfo.gus;

import java.util.NoSuchElementException;

import pl.com.galnolix.businfo.EBIException;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.xml.IXMLElement;
import pl.com.galnolix.utilities.xml.IXMLHandlerCreator;

/** Rezultat zapytania GUS FunDaneSzukaj
 */
class TBIGusResultDaneSzukaj extends ABIGusResult
{
    public final String resRegon;
    public final String resTyp;
    public final int resSilosId;
    
    TBIGusResultDaneSzukaj(
            String response,
            IXMLHandlerCreator handlerCreator,
            IEventJournal eventLog
            )
            throws EBIException, NoSuchElementException
    {
        super(response, handlerCreator, eventLog);

        try {
            IXMLElement xmlRecord = null;
            // All children are scanned without stopping, so if several "dane" elements exist, the
            // last one is used.
            for (IXMLElement xmlSubElement : xmlRoot.getSubelements()) {
                if (xmlSubElement.getName().equals("dane")) {
                    xmlRecord = xmlSubElement;
                }
            }
            // No "dane" record is treated like an empty answer, and the comm client then returns
            // null.
            if (xmlRecord == null) {
                throw new NoSuchElementException();
            }
            
            resRegon = xmlRecord.getSubelement("Regon").getValue();
            resTyp = xmlRecord.getSubelement("Typ").getValue();
            // The silo number selects the activity report in the transaction. A value other than 1
            // to 4 means no report is fetched.
            resSilosId = TTools.parseInt(xmlRecord.getSubelement("SilosID").getValue(), -1);

        } catch (NoSuchFieldException ex) {
            throw new EBIException(ex.getMessage(), ex);
        }
    }
}
// -----------------------------------------------------------------------------
