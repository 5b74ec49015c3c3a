/*
 * Reads and writes .ENC parameter files as fixed-size records, one per ISerialParam. On write,
 * each parameter is packed, encrypted by TEncTools into decimal digits, prefixed with its 8-digit
 * index and XOR-masked by mrKryptuj. It is then stored as a 1053-byte body between a 0x01 and a
 * 0x04 byte, with bytes valued 0 to 15 turned into hex-digit characters and flagged in a bitmap
 * tail. Reading reverses these steps. Both public methods open the shared raFile handle first and
 * close it in finally.
 */
package pl.com.galnolix.encfile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import pl.com.galnolix.stela.tools.TTools;

/**
 * Klasa odpowiedzialna za kodowanie/dekodowanie plików .ENC z parametrami
 * systemowymi.
 */
final class TEncFile {

    /**
     * Size of one stored record: lead byte, 1053-byte body, trail byte; readParams divides the
     * file length by it, so a trailing partial record is skipped.
     */
    private static final int ENC_MAGIC_RECORD_SIZE = 1055;
    /**
     * Number of payload bytes kept in each body; position 920 holds their XOR checksum and the
     * flag bitmap starts right after it.
     */
    private static final int ENC_ORIG_RECORD_SIZE = 920;
    /**
     * Set by openFile and cleared by closeFile; non-null means a file is open.
     */
    private RandomAccessFile raFile = null;
    private final String password;
    /**
     * XOR key used by mrKryptuj; entries before the first zero form the repeating key, and the
     * zero only marks its end.
     */
    private static final int[] mrMask = // Maska szyfrująca, zakończona zerem
    {0x01, 0x02, 0x03, 0x04, 0x00};

    TEncFile(String filePassword) {
        password = filePassword;
    }

    /**
     * Odczyt parametrów systemowych z definiowanego pliku.
     *
     * @param fileName - nazwa pliku
     * @return tablica parametrów systemowych z pliku
     * @throws EEncCryptException
     */
    ISerialParam[] readParams(String fileName)
            throws EEncCryptException {

        ArrayList<ISerialParam> serialParamsList = new ArrayList<ISerialParam>();

        openFile(fileName, true);

        try {
            // Holds one body; the lead and trail bytes around it are read separately and
            // discarded.
            byte[] paramCharRecord = new byte[1053];

            // E.g. a 3165-byte file gives 3 records.
            int paramsCount = (int) (raFile.length() / ENC_MAGIC_RECORD_SIZE);

            raFile.seek(0);
            for (int i = 0; i < paramsCount; ++i) {
                raFile.readByte();
                raFile.read(paramCharRecord);
                raFile.readByte();

                serialParamsList.add(parseRecord(paramCharRecord));
            }
        } catch (Exception exception) {
            // Any failure, I/O or decoding, is rethrown as EEncCryptException; finally still
            // closes the file.
            throw new EEncCryptException(exception.getMessage(), exception);
        } finally {
            closeFile();
        }

        ISerialParam[] result =
                serialParamsList.toArray(new ISerialParam[serialParamsList.size()]);

        return result;
    }

    /**
     * Zapis parametrów systemowych do definiowanego pliku.
     *
     * @param params - tablica parametrów
     * @param fileName - nazwa pliku
     * @throws EEncCryptException
     */
    void writeParams(ISerialParam[] params, String fileName)
            throws EEncCryptException {

        openFile(fileName, false);
        try {
            // Truncates the file so an earlier, longer parameter list leaves no old records
            // behind.
            raFile.setLength(0);
            for (int i = 0; i < params.length; ++i) {
                // The loop index becomes the record number written into the record's 8-digit
                // prefix.
                final byte[] paramCharRecord = createRecord(params[i], i);
                raFile.writeByte(0x01);
                raFile.write(paramCharRecord);
                raFile.writeByte(0x04);

            }
        } catch (IOException ioError) {
            throw new EEncCryptException(ioError.getMessage(), ioError);
        } finally {
            closeFile();
        }
    }

    private byte[] createRecord(ISerialParam param, int recordIndex)
            throws EEncCryptException {

        // Name, value and group are each converted with a size argument of 100, then joined with
        // the protected flag, ASCII '1' or '0', to form the plaintext.
        byte[] face = TTools.string2Bytes(param.getName(), 100);
        byte[] value = TTools.string2Bytes(param.getValue(), 100);
        byte[] group = TTools.string2Bytes(param.getGroup(), 100);
        byte[] hidden = new byte[]{param.isProtected() ? (byte) 0x31 : 0x30};

        byte[] checkText =
                TTools.joinTables(face, value, group, hidden);

        // TEncTools writes 3 decimal digits per byte, padded to whole 8-byte blocks.
        String encodedRecord =
                new TEncTools(true, password, "").binaryEncryptToStr(checkText, true);

        // Index 5 gives the prefix "00000005"; parseRecord drops these first 8 characters after
        // unmasking.
        encodedRecord = String.format("%08d", recordIndex) + encodedRecord;
        byte[] encodedRecordBytes = TTools.strLSBBytes(encodedRecord);

        // The prefix is masked too; applying mrKryptuj again restores the bytes, which parseRecord
        // relies on.
        encodedRecordBytes = mrKryptuj(encodedRecordBytes);

        byte[] paramCharRecord = new byte[1053];

        // Only the first 920 bytes are kept, and position 920 accumulates their XOR as a checksum.
        paramCharRecord[ENC_ORIG_RECORD_SIZE] = 0;

        for (int i = 0; i < ENC_ORIG_RECORD_SIZE; ++i) {
            paramCharRecord[i] = encodedRecordBytes[i];
            paramCharRecord[ENC_ORIG_RECORD_SIZE]
                    ^= paramCharRecord[i];
        }

        // Bitmap bytes 921 to 1052 start with only the high bit set; each carries 7 flag bits in
        // its low bits, 924 in all, enough for positions 0 to 920.
        for (int i = ENC_ORIG_RECORD_SIZE + 1; i < 1053; ++i) {
            paramCharRecord[i] = (byte) 0b10000000;
        }

        // Positions 0 to 920, checksum included, are scanned; a byte valued 0 to 15 becomes a
        // hex-digit character and is marked as bit i % 7 of byte 921 + i / 7.
        for (int i = 0; i <= ENC_ORIG_RECORD_SIZE; ++i) {
        	
        	int ascii_0to9  = 0b00110000;
        	int ascii_AtoZ  = 0b01000001;

        	int offset_0to9 = ascii_0to9 - 0b0000;
        	int offset_AtoZ = ascii_AtoZ - 0b1010;

            // Negative bytes and values above 15 are stored unchanged and get no flag bit.
            if (paramCharRecord[i] >= 0 && paramCharRecord[i] <= 0b1111) {
                if (paramCharRecord[i] < 0b1010) {
                    paramCharRecord[i] += offset_0to9;
                } else {
                    // Values 10 to 15 map to 'A' to 'F', e.g. 12 + (65 - 10) = 67, 'C'.
                    paramCharRecord[i] += offset_AtoZ;
                }
                // E.g. i = 15 sets bit 1 of byte 923, since 15 / 7 = 2 and 15 - 2 * 7 = 1.
                int magicRecordInx = ENC_ORIG_RECORD_SIZE + 1 + i / 7;
                paramCharRecord[magicRecordInx] |=
                        (byte) (1 << ((i - (magicRecordInx - ENC_ORIG_RECORD_SIZE - 1) * 7)));
            }
        }
        return paramCharRecord;
    }

    private ISerialParam parseRecord(byte[] magicRecord)
            throws EEncCryptException {

        final byte asciiTable0to9  = 0b0000;
        final byte asciiTableAtoF  = 0b1010;
        final byte asciiCode0      = 0b00110000;
        final byte asciiCodeA      = 0b01000001;
        
        byte[] encryptedRecord =
                new byte[ENC_ORIG_RECORD_SIZE];

        // Restores positions 0 to 919 using the same flag-bit layout as createRecord.
        for (int i = 0; i < ENC_ORIG_RECORD_SIZE; ++i) {
            int magicRecordInx = ENC_ORIG_RECORD_SIZE + 1 + i / 7;
            byte mask =
                    (byte) (1 << ((i - (magicRecordInx - ENC_ORIG_RECORD_SIZE - 1) * 7)));
            // Unflagged bytes were stored unchanged, so they are copied back as they are.
            if ((magicRecord[magicRecordInx] & mask) == 0) {
                encryptedRecord[i] = magicRecord[i];
            } else {
                // A flagged byte must be '0' to '9' or 'A' to 'F'; anything else ends decoding
                // with an exception.
                if (magicRecord[i] >= asciiCode0 && magicRecord[i] <= asciiCode0 + 9) {
                    encryptedRecord[i] = (byte) (magicRecord[i] - asciiCode0 + asciiTable0to9);
                    
                } else if (magicRecord[i] >= asciiCodeA && magicRecord[i] <= asciiCodeA + 5) {
                    encryptedRecord[i] = (byte) (magicRecord[i] - asciiCodeA + asciiTableAtoF);
                } else {
                	
                    throw new EEncCryptException("Błąd podczas dekodowania pliku ENC");
                }
            }
        }

        // XOR with the same mask undoes the masking done in createRecord.
        encryptedRecord = mrKryptuj(encryptedRecord);

        // Drops the 8-digit record number; the rest is the digit string from TEncTools.
        byte[] decodedText =
                TTools.subTable(encryptedRecord, 8, encryptedRecord.length - 8);

        // Decryption returns whole 8-byte blocks, zero padding included, and TSerialParam is built
        // from these bytes.
        decodedText =
                new TEncTools(true, password, "").binaryDecryptFromStr(new String(decodedText));
        
        return new TSerialParam(decodedText);
    }

    /**
     * XORs each byte with mrMask repeated cyclically, the length counted up to its first zero
     * entry; returns a new array and leaves pData unchanged.
     */
    private byte[] mrKryptuj(byte[] pData) {

        byte[] result = new byte[pData.length];

        int maskLength = 0;

        while (mrMask[maskLength] != 0) {
            ++maskLength;
        }

        for (int i = 0; i < pData.length; ++i) {
            result[i] = (byte) (mrMask[i % maskLength] ^ pData[i]);
        }

        return result;
    }

    private void openFile(String fileName, boolean isReadOnly)
            throws EEncCryptException {

        // A handle that is already open is reused, and the mode argument has no effect on it.
        if (raFile != null) {
            return;
        }

        try {
            // "rws" writes content and metadata synchronously; write mode creates the file if it
            // does not exist.
            String mode = isReadOnly ? "r" : "rws";
            raFile = new RandomAccessFile(new File(fileName), mode);
        } catch (Exception ex) {
            throw new EEncCryptException("Błąd otwarcia pliku \"" + fileName + "\"", ex);
        }
    }

    private void closeFile() {

        if (raFile == null) {
            return;
        }

        try {
            raFile.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Cleared even when close failed, so the next openFile opens a fresh handle.
        raFile = null;
    }
}
