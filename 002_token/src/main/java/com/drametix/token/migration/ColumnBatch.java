/*
 * Holds one chunk of input as column-major cells, formattedRows[column][row] from DataChunk, and
 * carries them through parallel arrays indexed the same way. decodeColumn fills bytes for
 * decryptBatch, trimValues or trimAndCopyValues fill values, and the token-service calls
 * (tokenizeColumn, detokenizeColumn, the mask methods) or copyValuesToOutputs fill outputs.
 * buildRowText and writeOutputs then read outputs to produce text, either delimited with quoting
 * and escaping or fixed-width with space padding. Each array is allocated on first use, so values
 * must be built before any service call and outputs must exist before per-cell access. Two static
 * fields, tokenCount and columnLengths, are shared by every batch, and columnLengths is only
 * touched inside blocks synchronized on the map itself.
 */
package com.drametix.token.migration;

import com.ingrian.security.nae.Base64;
import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAEAESCipher;
import com.drametix.token.ITokenService;
import com.drametix.token.TmResult;

import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.HashMap;

import javax.crypto.Cipher;

/**
 * Relies on DataChunk for formattedRows, settings, columnCount and chunkNumber; every array here
 * uses the same [column][row] layout as formattedRows.
 */
class ColumnBatch extends DataChunk {

	/**
	 * Decoded cipher bytes per cell, filled one column at a time by decodeColumn and consumed only
	 * by decryptBatch.
	 */
	private byte[][][] bytes = null;
	/**
	 * Working cell values handed to the token service; left null until trimValues or
	 * trimAndCopyValues builds them.
	 */
	String[][] values = null;
	/**
	 * Result per cell, read by buildRowText, writeOutputs and getOutput; a column is replaced
	 * wholesale by each service call.
	 */
	private String[][] outputs = null;

	/**
	 * Shared by all batches and threads, keyed by output column index, holding the padded field
	 * width recorded for that column; buildRowText uses it to pad null tokenized cells.
	 */
	private static HashMap columnLengths = new HashMap();

	/**
	 * Process-wide running total, increased by tokenizeColumn after each insert.
	 */
	public static long tokenCount = 0;
	
    public ColumnBatch(int chunkNumber) {

        super(chunkNumber);
        
    } // end of constructor
    
    /**
     * Turns one column's encoded strings into bytes for decryptBatch; null cells stay null and the
     * encoding name must match "Base16" or "Base64" exactly, case included. An unknown name throws
     * only on the first non-null cell, so a column of all nulls passes without error.
     */
    public void decodeColumn(int column, String base) throws Exception {
        
        if (bytes == null)
            bytes = new byte[getColumnCount()][][];
 
        // Reallocated on every call, so decoding a column twice discards the earlier result; other
        // columns are kept.
        bytes[column] = new byte[getRowCount()][];
        
        for (int row = 0; row < getRowCount(); row++) {

            // null values
            
            if (formattedRows[column][row] == null) {
                
                bytes[column][row] = null;
                
                continue;
                
            } 
            
 // base16
            
            if (base.compareTo("Base16") == 0) {
                
                bytes[column][row] = IngrianProvider.hex2ByteArray(formattedRows[column][row]);
                
            }
            
    // base64
            
            else if (base.compareTo("Base64") == 0) {
                
                bytes[column][row] = Base64.decode(formattedRows[column][row]);
                
            }

            else
                
                throw new Exception("Invalid encoding " + base + " for column " + column);
            
        }
        
    } // end of decodeColumn
    
    /**
     * Builds values once; later calls do nothing because of the null guard. Only columns with a
     * tokenizer, detokenizer or decryptor are trimmed, others are copied as they are, and an
     * exception in one cell is printed and leaves that cell null while the loop goes on.
     */
    public void trimValues() {
        
        if (values == null) {
            
            values = new String[getColumnCount()][getRowCount()];
            
            for (int i = 0; i < getColumnCount(); i++) {
                
                for (int j = 0; j < getRowCount(); j++) {
                    
                    try {
                        if (!(settings.hasTokenizer(i) || (settings.hasDetokenizer(i)) || settings.hasDecryptor(i))) {
                           values[i][j] = formattedRows[i][j];
                        }
                        else if (formattedRows[i][j] != "" && formattedRows[i][j] != null){
                            values[i][j] = formattedRows[i][j].trim();
                        }
                        else {
                            values[i][j] = formattedRows[i][j];
                        }
                    }
                    
                    catch (Exception e) {
                    
                        e.printStackTrace();
                        
                    }
                    
                }
                
            }
            
        }
        
    } // end of trimValues
    
    /**
     * Allocates outputs if needed and, only when values is still null, builds values with just
     * masked columns trimmed and copies each value into outputs so unmasked columns pass through
     * unchanged. If values already existed, outputs is allocated but left all null. A null cell in
     * a masked column throws on trim, is printed, and leaves both arrays null for that cell.
     */
    public void trimAndCopyValues() {
        
        if (outputs == null)
            outputs = new String[getColumnCount()][getRowCount()];
        
        if (values == null) {
            
            values = new String[getColumnCount()][getRowCount()];
            
            for (int i = 0; i < getColumnCount(); i++) {
                
                for (int j = 0; j < getRowCount(); j++) {
                    
                    try {
                    
                        // trim masked columns
                        
                        if (settings.hasMask(i))
                           values[i][j] = formattedRows[i][j].trim();
                        
                        else
                           values[i][j] = formattedRows[i][j];
                        
                        outputs[i][j] = values[i][j];
                        
                    }
                    
                    catch (Exception e) {
                    
                        e.printStackTrace();
                        
                    }
                    
                }
                
            }
            
        }
        
    } // end of trimAndCopyValues   
    
    /**
     * Copies values into a newly allocated outputs only when outputs is still null; values must
     * already be built or the loop fails on values[i].
     */
    public void copyValuesToOutputs() {
        
        if (outputs == null) {
            
            outputs = new String[getColumnCount()][getRowCount()];
            
            for (int i = 0; i < getColumnCount(); i++) {
                
                for (int j = 0; j < getRowCount(); j++) {
                    
                    outputs[i][j] = values[i][j];
             
                }
            }
        }
    } // end of copyValuesToOutputs
    
    /**
     * Decrypts the whole column in one bulk call on bytes[column], so decodeColumn for this column
     * must come first and values must already be allocated. Each result is converted to a string
     * and trimmed, which strips leading and trailing characters up to and including space, then
     * overwrites values[column].
     */
    public void decryptBatch(int column, NAEAESCipher tool, Cipher tool0) throws Exception {

        byte[] plaintext;
        
        byte[][] decryptedRows = null;
        
        Object results;
        Object results0;
        Object results1;
        Object results2;
        
        results = results0 = results1 = results2 = null;
        
        decryptedRows = tool.doFinalBulk(bytes[column]);
        
        for (int row = 0; row < getRowCount(); row++) {
            
            plaintext = decryptedRows[row];
            
            String value = IngrianProvider.toString(decryptedRows[row]).trim();
            
            values[column][row] = value;
            
        }
        
    } // decryptBatch
    
    /**
     * Turns a service status into a count: 0 gives 0, 1 (whole batch failed) gives the sentinel
     * -1, 2 gives the number of failed rows, and anything else prints UNKNOWN and gives 0. Row
     * numbers are printed 1-based, so error indexes {0, 4} print rows 1 and 5 and return 2.
     */
    private int countErrors(String action, TmResult result) {
        
        int errorCount = 0;
        
        switch(result.getStatusType()) {
        
          case 0:
            
         // no errors

            break;
        
          case 1:
            
         // batch error - nothing processed in batch

            System.out.println("Verify " + action + " BATCH_ERROR - " + result.getBatchErrorMessage());
            
            errorCount = -1;
            
            break;
            
          case 2:

         // row errors
            
            for (int i = 0; i < result.getErrorIndex().length; i++) {

                System.out.println("Verify " + action + " ROW_ERROR @ " + (result.getErrorIndex()[i] + 1) + " - " + result.getErrorMessage()[i]);
                
                errorCount++;
                
            }
            
            break;
            
          default:
            
            System.out.println("Verify " + action + " UNKNOWN");
            
            break;
            
        }

        return errorCount;
        
    } // end of countErrors
    
    /**
     * Sends values[column] to the service insert and replaces outputs[column] with the returned
     * array, so outputs must be allocated first. tokenCount then grows by the countErrors result,
     * with a batch failure (-1) replaced by the column's row count, so 3 row errors add 3 and a
     * failed 1000-row batch adds 1000.
     */
    public void tokenizeColumn(ITokenService server, int column, int customColumn, String customFormat, int tokenLife, boolean preserveClear) throws Exception  {

        String[] result = null;
        String[] customColumnData = null;
        boolean verify = true;
        boolean corrupt = false;
        
        // With 3 columns a customColumn of 3 throws and reports the valid range [0 - 2].
        if (customColumn >= getColumnCount())
            throw new Exception("Custom column index " + customColumn + " for column " + column + " is out of range; input contains " + getColumnCount() + " column(s). Valid values are [0 - " + (getColumnCount() - 1) + "].");
        // Only a positive index selects a custom column, so 0 or a negative value sends null
        // custom data.
        if (customColumn > 0) customColumnData = formattedRows[customColumn];
        
        // The shared lock is taken before the try, and each exit path releases it: the catch
        // unlocks before rethrowing, and the normal path unlocks after the try, so a failing
        // insert cannot leave other threads blocked.
        if (settings.isThreadRegulated())
            MigrationSettings.lock.lock();
        
        try {

            if (verify) {
            
                if (corrupt) {
                    values[column][13] = null;
                    for (int i = 0; i < 500; i++)
                        values[column][17] += "x";
                }
                
                TmResult tmresult = server.insert(values[column], customColumnData, customFormat, tokenLife, preserveClear, verify);

                outputs[column] = tmresult.output;

                int count = countErrors("INSERT", tmresult);

                if (count < 0) count = values[column].length;       // batch error; count tokenizes

                tokenCount += count;
            }

            else
                outputs[column] = server.insert(values[column], customColumnData, customFormat, tokenLife, preserveClear);

        }
        
        catch (Exception e) {
            
            System.out.println("Tokenize Exception: " + e.getMessage());
            
            if (settings.isThreadRegulated())
                MigrationSettings.lock.unlock();
            
            throw e;
            
        }

        if (settings.isThreadRegulated())
            MigrationSettings.lock.unlock();

    } // end of tokenizeColumn
    
    /**
     * Picks the start token the same way as maskSequential, but reads values[row - 1] and writes
     * outputs[row - 1], so the 1-based row argument chooses the first array index while column
     * still selects the settings.
     */
    public void maskSequentialAt(ITokenService server, int column, Integer row,
            int tokenLife, int batch, boolean preserveClear) throws Exception {

        if (settings.isSequentialMask(column)) {
            if (settings.getMaskStartToken(column) != null) {
                BigInteger start = new BigInteger(settings.getMaskStartToken(column));
                long rowCount = batch * settings.getBatchSize();
                BigInteger startNext = start.add(new BigInteger(rowCount + ""));
                outputs[row-1] = server.mask(values[row-1],
                        tokenLife, String.valueOf(startNext), preserveClear);
            } else {
                if (settings.getMaskInputDataLength(column) == null) {
                    throw new Exception("SEQUENTIAL Format: Either StartToken or InputDataLength must be specified for column " + column);
                }
                Integer length = Integer.parseInt(settings.getMaskInputDataLength(column));
                if ( length > 19) {
                    throw new Exception("InputDataLength for column " + column + " is greater than 19");
                }
                long seed = 0;
                for (int i=1 ; i < length; i++){
                    seed += (long) Math.pow(10, i);
                }
                String nextSeed = String.valueOf(seed + (batch * settings.getBatchSize()));
                if (nextSeed.length() > 0 && nextSeed.charAt(nextSeed.length() - 1) == 'x') {
                    nextSeed = nextSeed.substring(0, nextSeed.length() - 1);
                }
                outputs[row-1] = server.mask(values[row-1],
                        tokenLife, nextSeed, preserveClear);
            }
        } else {
            outputs[row-1] = server.mask(values[row-1], tokenLife, null, preserveClear);
        }
    }

    /**
     * Masks a whole column. For a sequential mask with a start token, the start is advanced by
     * batch times batch size using BigInteger, so start 5000, batch 2 and batch size 100 give
     * 5200. Without a start token the input length builds the seed, and a non-sequential column is
     * masked with a null start.
     */
    public void maskSequential(ITokenService server, int column,
            int tokenLife, int batch, boolean preserveClear) throws Exception {

        if (settings.isSequentialMask(column)) {
            if (settings.getMaskStartToken(column) != null) {
                BigInteger start = new BigInteger(settings.getMaskStartToken(column));
                long rowCount = batch * settings.getBatchSize();
                BigInteger startNext = start.add(new BigInteger(rowCount + ""));
                outputs[column] = server.mask(values[column],
                        tokenLife, String.valueOf(startNext), preserveClear);
            } else {
                if (settings.getMaskInputDataLength(column) == null) {
                    throw new Exception("SEQUENTIAL Format: Either StartToken or InputDataLength must be specified for column " + column);
                }
                Integer length = Integer.parseInt(settings.getMaskInputDataLength(column));
                // A length of 19 gives a 19-digit seed, 1111111111111111110, which still fits in a
                // long; anything longer is refused.
                if ( length > 19) {
                    throw new Exception("InputDataLength for column " + column + " is greater than 19");
                }
                // The seed is 10^1 + ... + 10^(length-1), so length 4 gives 10+100+1000 = 1110,
                // and batch 2 with batch size 100 makes it 1310; a length of 1 or less leaves the
                // seed at 0.
                long seed = 0;
                for (int i=1 ; i < length; i++){
                    seed += (long) Math.pow(10, i);
                }
                String nextSeed = String.valueOf(seed + (batch * settings.getBatchSize()));
                if (nextSeed.length() > 0 && nextSeed.charAt(nextSeed.length() - 1) == 'x') {
                    nextSeed = nextSeed.substring(0, nextSeed.length() - 1);
                }
                outputs[column] = server.mask(values[column],
                        tokenLife, nextSeed, preserveClear);
            }
        } else {
            outputs[column] = server.mask(values[column], tokenLife, null, preserveClear);
        }
    }

    /**
     * Replaces outputs[column] with the service get result and returns the number of rows that
     * succeeded: 0 when the whole batch failed, otherwise output length minus row errors, so 500
     * outputs with 2 row errors return 498. An unknown status counts as no errors.
     */
    public int detokenizeColumn(ITokenService server, int column, String customFormat, int tokenLife) throws Exception {
        String[] result = null;

        boolean verify = true;

        TmResult tmresult = server.get(values[column], customFormat, tokenLife, verify);

        outputs[column] = tmresult.output;

        int count = countErrors("GET", tmresult);

        if (count < 0) return 0;       // batch error; nothing detokenized

        return outputs[column].length - count;
        
    } // detokenizeColumn

    /**
     * Writes each cell on its own line in row-major order, row 0 column 0, row 0 column 1, then
     * row 1, and so on; a null cell is printed as "null".
     */
    public void writeOutputs(int colCount, int rowCount, PrintWriter writer) throws Exception {
        
        for (int row = 0; row < rowCount; row++) {
            
            for (int col = 0; col < colCount; col++) {
                    
                writer.println(outputs[col][row]);
                    
            }
            
        }
        
    } // end of writeOutputs

    /**
     * Builds one output line for row index. When s is non-null its first character is the column
     * delimiter, coldel's first character is the quote and rowdel's first character is the escape;
     * otherwise fields are fixed-width and padded with spaces. A row whose cells are all empty,
     * null or missing returns an empty string.
     */
    public String buildRowText(int index, String s, String coldel, String rowdel) throws Exception {

        String rowText = "";
        String colString = "";
        StringBuilder sb = null;

        int ch = ' ';
        int delimiter = ' ';
        int filler = ' ';
        int quotsub = ' ';
        int delsub = ' ';

        int width;
        int outSeq;
        
        int maxWidth;
        
        String sequence = "";
        
        boolean reject = true;
        int delimeterLim=0;
        
        if (s != null) {
            delimiter = s.charAt(0);
            quotsub = coldel.charAt(0);
            delsub = rowdel.charAt(0);
        }

        // Each entry picks a column: a non-negative value takes the processed outputs column, a
        // negative value takes the raw formattedRows column at its absolute value; 0 always means
        // processed column 0.
        int[] outputCols = settings.getOutputSequence();
        
        for (int i = 0; i < this.columnCount; i++) {
         // rows missing for a column are skipped

            try {
                // A null or missing cell throws here and is ignored, so it counts as empty.
                if (formattedRows[i][index].length() != 0) reject = false;
            }
            catch (Exception e) {
                
            }
        }
        
        if (reject) return "";
        
        for (int col = 0; col < outputCols.length; col++) {
            
            if (col != 0) {
                
                // In fixed-width mode a single space separates fields only when stream input is
                // not "true" and the token separator is "true", empty, '' or "".
                if (s != null)
                    rowText += (char)delimiter;

                else if (!settings.getStreamInputData().equalsIgnoreCase("true"))
                   if (settings.getTokenSeparator().equalsIgnoreCase("true") || settings.getTokenSeparator().equalsIgnoreCase("") || settings.getTokenSeparator().equalsIgnoreCase("''") || settings.getTokenSeparator().equalsIgnoreCase("\"\""))
                      rowText += (char)filler;
                    
            }

            outSeq = outputCols[col];
            
            if (outSeq < 0) {
                
                outSeq = Math.abs(outSeq);
                    
               colString = formattedRows[outSeq][index];
                                
            }
            else {

                colString = outputs[outSeq][index];
            
                if (s != null) {
                    
                    char colstring[] = null;
                    
                    boolean needed = false;
                    
                    sb = new StringBuilder("");
                    
                    if (colString != null) {
                        
                        colstring = colString.toCharArray();

                        // With delimiter ',', quote '"' and escape '\', the value a,b"c becomes
                        // "a,b\"c": the comma marks the field for quoting and the quote gets the
                        // escape put before it.
                        for (int i = 0; i < colstring.length; i++) {      // scan the string...
                        
                            ch = (int)colstring[i];
                        
                            if (ch == delimiter)
                           
                                 needed = true;      // mark for insertion of close char
                            
                         // escape any instance of column quote char or row delimiter even if we're not quoting
                            
                            else if ((ch == delsub) || (ch == quotsub))
                           
                               sb.append((char)delsub);
                            
                            sb.append((char)ch);
                        
                        } // for inner
                        
                        if (needed) {
                        
                            sb.insert(0, (char)quotsub);
                        
                            sb.append((char)quotsub);
                        
                        }
                        
                        colString = sb.toString();
                    }
                    else
                        colString = "";
                }
                    
                else {
                    
                 // width comes from the configured column start and end
                    
                    width = settings.getColumnEnd(outSeq) - settings.getColumnStart(outSeq);

                    if (colString == null) {

                        synchronized (ColumnBatch.columnLengths) {
                            // Stored unconditionally, so a null cell sets this column's recorded
                            // width to width + 1, and the containsKey check below then stops
                            // non-null values from changing it.
                            ColumnBatch.columnLengths.put(outSeq, (width + 1));
                        }
                    }

                    if (colString != null) {

                        if (colString.length() <= width) {

                            int spaceCount = width - colString.length() + 1;

                            int i = 0;

                            while (i != spaceCount) {

                                colString += (char) filler;

                                i++;
                            }
                        }

                        synchronized (ColumnBatch.columnLengths) {
                        if (!ColumnBatch.columnLengths.containsKey(outSeq)) {

                            ColumnBatch.columnLengths.put(outSeq, colString.length());
                        }
                        }
                    }
                    else {
                    
                        int i = 0;

                        // Null tokenized cells are padded to the recorded width, which the put
                        // above has normally just set to width + 1; 0 is used if no width is
                        // recorded.
                        if (settings.hasTokenizer(outSeq)) {
                        
                            synchronized (ColumnBatch.columnLengths) {
                            if (ColumnBatch.columnLengths.get(outSeq) != null)
                                maxWidth = (Integer) ColumnBatch.columnLengths.get(outSeq);
                        
                            else
                               maxWidth = 0;
                            }
                        
                            while (i != maxWidth) {
                            
                                sequence = sequence + (char) filler;
                            
                                i++;
                            
                            }
                            
                        }
                        else if (settings.hasDetokenizer(outSeq)) {
                            
                            // Null detokenized cells get width + 1 spaces, matching the padded
                            // length of non-null values, while other null cells get only width
                            // spaces.
                            while (i != (width + 1)) {
                            
                                sequence = sequence + (char) filler;
                            
                                i++;
                            
                            }
                            
                        }
                        else {
                            
                            while (i != (width)) {

                                sequence = sequence + (char) filler;

                                i++;
                            
                            }
                            
                        }

                    colString = sequence;
                    
                    sequence = "";

                    }
                }
                    
            } // else
            
            rowText += colString;
                 
        } // for col
        
        return rowText;
        
    } // end of buildRowText
    
    public int getColumnCount() {
        
        if (formattedRows == null)
            
            return 0;
        
        return columnCount;
        
    } // end of getColumnCount
    
    public int getRowCount() {
        
        if (formattedRows == null)
            
            return 0;
        
        // The row count comes from column 0 alone, so every column is assumed to hold the same
        // number of rows.
        return formattedRows[0].length;
        
    } // end of getRowCount
    
     public int getChunkNumber() {
     
         return chunkNumber;
         
     } // getChunkNumber

        
    /**
     * outputs must already be allocated, by trimAndCopyValues or copyValuesToOutputs, before this
     * or setOutput is called.
     */
    public String getOutput(int column, int row) {
        return outputs[column][row];
    }

    public void setOutput(int column, int row, String s) {
        outputs[column][row] = s;
    }
    
} // end of class
