/*
 * Holds the settings of one text printer and moves them between its fields and its numbered config
 * section. The constructor only sets defaults and the section name. readPrinterParams loads the
 * section into the fields, savePrinterParams writes every field back and commits, removeParams
 * deletes every key and commits, and isConfigured checks for the Port key. TTextPrinter's params
 * constructor consumes the fields, so they must be read or set before that.
 */
package pl.com.galnolix.android.documentprinting.textprinter;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.application.TConfigParamController;
import pl.com.galnolix.android.application.TSingleSectionConfigParams;
import pl.com.galnolix.appconfig.EAppConfigException;
import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.stela.tools.TTools;

public class TTextPrinterParams {
    /**
     * Section key built as sectionName followed by printerId: for example, ("P", 2) gives "P2",
     * the same naming that TTextPrinterContainer probes.
     */
    public String sectionParamsName;
    public int printerId;

    public String prPort;
    public String prFormat;
    /**
     * Printer number that container lookups match against; it is read from PrinterNo and is
     * independent of printerId.
     */
    public int prNo;
    public String prSeqNormal;
    public String prSeqCondensed;
    public String prSeqDoubleWidth;
    public String prSeqBold;
    public String prSeqCarriageReturn;
    public String prSeqNextLine;
    public String prSeqNextPage;
    public String prSeqInitPrinter;
    /**
     * Read and written under the key SeqLinesPerPage, not LinesPerPage, and kept as a string.
     */
    public String prLinesPerPage;
    public String prSeqOpenDrawer;

    /**
     * Starts as "ASCII"; readPrinterParams falls back to TTools.PlCharSet.ASCII when the Charset
     * key is absent.
     */
    public String prCharset;

    /**
     * Port and Format start empty here, although readPrinterParams falls back to non-empty
     * defaults for them; no config is read until readPrinterParams is called.
     */
    public TTextPrinterParams(String sectionName, int printerId) {
        // parametry drukarki
        prPort = "";
        prFormat = "";
        prNo = 0;
        prSeqNormal = "";
        prSeqCondensed = "";
        prSeqDoubleWidth = "";
        prSeqBold = "";
        prSeqCarriageReturn = "";
        prSeqNextLine = "0A";
        prSeqNextPage = "1D564200";
        prSeqInitPrinter = "";
        prLinesPerPage = "";
        prSeqOpenDrawer = "";
        prCharset = "ASCII";

        sectionParamsName = sectionName + printerId;
        this.printerId = printerId;
    }

    /**
     * Overwrites every field from the section named by sectionParamsName, discarding any values
     * set by hand since construction.
     */
    public void readPrinterParams() {
        ISIngleSectionConfigParams configParams;

        // Each key falls back to the listed default when absent; the fallbacks for SeqNextLine and
        // SeqNextPage equal the constructor's values.
        configParams = TApp
                .getInstance().getSingleSectionConfigParams(
                        sectionParamsName);

        prPort = configParams.readParamAsStringWithDefault(
                "Port", "TCPIP:192.168.0.100;1000");
        prFormat = configParams.readParamAsStringWithDefault(
                "Format", "48_characters");

        prNo = configParams
                .readParamAsIntWithDefault("PrinterNo",
                        0);
        prSeqNormal = configParams.readParamAsStringWithDefault(
                "SeqNormal", "");
        prSeqCondensed = configParams.readParamAsStringWithDefault(
                "SeqCondensed", "");
        prSeqDoubleWidth = configParams.readParamAsStringWithDefault(
                "SeqDoubleWidth", "");
        prSeqBold = configParams.readParamAsStringWithDefault(
                "SeqBold", "");
        prSeqCarriageReturn = configParams.readParamAsStringWithDefault(
                "SeqCarriageReturn", "");
        prSeqNextLine = configParams.readParamAsStringWithDefault(
                "SeqNextLine", "0A");
        prSeqNextPage = configParams.readParamAsStringWithDefault(
                "SeqNextPage", "1D564200");
        prSeqInitPrinter = configParams.readParamAsStringWithDefault(
                "SeqInitPrinter", "");
        prLinesPerPage = configParams.readParamAsStringWithDefault(
                "SeqLinesPerPage", "");
        prSeqOpenDrawer = configParams.readParamAsStringWithDefault(
                "SeqOpenDrawer", "");

        prCharset = configParams.readParamAsStringWithDefault(
                "Charset", TTools.PlCharSet.ASCII.toString());
    }

    public void savePrinterParams() {
        try {
            // All fourteen keys are written, PrinterNo as an int, and then committed once at the
            // end; if any write throws EAppConfigException, the commit is skipped and the error is
            // only printed.
            ISIngleSectionConfigParams configParams = TApp
                    .getInstance().getSingleSectionConfigParams(
                            sectionParamsName);

            configParams.writeParamAsString(
                    "Port", prPort);
            configParams.writeParamAsString(
                    "Format", prFormat);
            configParams.writeParamAsInt(
                    "PrinterNo", prNo);
            configParams.writeParamAsString(
                    "SeqNormal", prSeqNormal);
            configParams.writeParamAsString(
                    "SeqCondensed", prSeqCondensed);
            configParams.writeParamAsString(
                    "SeqDoubleWidth",
                    prSeqDoubleWidth);
            configParams.writeParamAsString(
                    "SeqBold", prSeqBold);
            configParams.writeParamAsString(
                    "SeqCarriageReturn",
                    prSeqCarriageReturn);
            configParams.writeParamAsString(
                    "SeqNextLine", prSeqNextLine);
            configParams.writeParamAsString(
                    "SeqNextPage", prSeqNextPage);
            configParams.writeParamAsString(
                    "SeqInitPrinter",
                    prSeqInitPrinter);
            configParams.writeParamAsString(
                    "SeqLinesPerPage",
                    prLinesPerPage);
            configParams.writeParamAsString(
                    "SeqOpenDrawer",
                    prSeqOpenDrawer);
            // The commit below casts to TSingleSectionConfigParams, so it depends on
            // getSingleSectionConfigParams returning that class; a ClassCastException would not be
            // caught here.
            configParams.writeParamAsString(
                    "Charset",
                    prCharset);

            ((TSingleSectionConfigParams) configParams).commit();
        } catch (EAppConfigException e) {
            e.printStackTrace();
        }

    }

    public void removeParams() {
        try {
            // Removes the same fourteen keys that savePrinterParams writes and commits through the
            // shared controller; an exception on one removal skips the remaining removals and the
            // commit.
            TConfigParamController configParamController = TApp.getInstance().getConfigParamController();

            configParamController.removeParam(sectionParamsName, "Port");
            configParamController.removeParam(sectionParamsName, "Format");
            configParamController.removeParam(sectionParamsName, "PrinterNo");
            configParamController.removeParam(sectionParamsName, "SeqNormal");
            configParamController.removeParam(sectionParamsName, "SeqCondensed");
            configParamController.removeParam(sectionParamsName, "SeqDoubleWidth");
            configParamController.removeParam(sectionParamsName, "SeqBold");
            configParamController.removeParam(sectionParamsName, "SeqCarriageReturn");
            configParamController.removeParam(sectionParamsName, "SeqNextLine");
            configParamController.removeParam(sectionParamsName, "SeqNextPage");
            configParamController.removeParam(sectionParamsName, "SeqInitPrinter");
            configParamController.removeParam(sectionParamsName, "SeqLinesPerPage");
            configParamController.removeParam(sectionParamsName, "SeqOpenDrawer");
            configParamController.removeParam(sectionParamsName, "Charset");
            configParamController.commit();

        } catch (EAppConfigException e) {
            e.printStackTrace();
        }
    }

    public boolean isConfigured() {

        try {
            // Uses the same test as TTextPrinterContainer: a section counts as configured exactly
            // when reading Port does not throw EAppConfigException, whatever its value.
            TApp.getInstance().getConfigParamController().readParamAsString(sectionParamsName, "Port");
            return true;
        } catch (EAppConfigException exc) {
            return false;
        }
    }

    @Override
    public String toString() {
        // Lists every field in declaration order.
        return "TTextPrinterParams [sectionParamsName=" + sectionParamsName + ", printerId=" + printerId + ", prPort="
                + prPort + ", prFormat=" + prFormat + ", prNo=" + prNo + ", prSeqNormal=" + prSeqNormal
                + ", prSeqCondensed=" + prSeqCondensed + ", prSeqDoubleWidth=" + prSeqDoubleWidth + ", prSeqBold="
                + prSeqBold + ", prSeqCarriageReturn=" + prSeqCarriageReturn + ", prSeqNextLine=" + prSeqNextLine
                + ", prSeqNextPage=" + prSeqNextPage + ", prSeqInitPrinter=" + prSeqInitPrinter + ", prLinesPerPage="
                + prLinesPerPage + ", prSeqOpenDrawer=" + prSeqOpenDrawer + ", prCharset=" + prCharset + "]";
    }
}
