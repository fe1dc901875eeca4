/*
 * Builds one or two HBase row keys for a record, keyed by up to two numbers taken from configured
 * fields. extractSMPrimaryNumber passes each configured field to validPhone, which fills a
 * two-slot array and favours numbers matching the primary prefix for slot 0. The core getRowKey
 * then uses the slot values and the doubleRecord setting to emit zero, one or two keys. Every key
 * is assembled in one buffer held by the instance and copied out before that buffer is cleared
 * again.
 */
package com.obnera.bdp.common.rowkey;

import com.obnera.bdp.api.IRowKeyGenerator;
import com.obnera.bdp.common.ctl.RichCtlConfig;
import com.obnera.bdp.common.ctl.TableSupplementConfig;
import com.obnera.bdp.common.util.GenerateUtil;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Hash;

public class SMRowkeyGenerator implements IRowKeyGenerator {
    /**
     * Nineteen digits, used by parsePhoneNumber to reject 19-digit strings that would overflow a
     * long.
     */
    public static final String LONG_MAX_VALUE_STRING = String.valueOf(Long.MAX_VALUE);
    /**
     * Two bytes of hash, 1 of scheme, 24 for the two numbers and the time, 1 of table id and 1 of
     * tag leave 4 bytes for the random code; since every call shares it, calls on one instance
     * must not overlap.
     */
    private ByteBuffer byteBuffer = ByteBuffer.allocate(8 + 1 + 8 + 8 + 8);

    @Override
    public byte[] getRowKey(Map<Short, byte[]> fieldsData, RichCtlConfig ctl, String recordDateTime) {
        return new byte[0];
    }

    @Override
    public byte[] getRowKey(RichCtlConfig ctl, String timeGranularity, Map<Short, byte[]> fieldsData, String recordDateTime) {
        return new byte[0];
    }

    public byte[][] getRowKey(List<byte[]> fieldsData, TableSupplementConfig supplementConfig, RichCtlConfig ctl, long timeInRecord) {
        long[] smNumbers = extractSMPrimaryNumber(supplementConfig, fieldsData);
        return getRowKey(ctl.getCtlConfig().tableId, ctl.getCtlConfig().version, timeInRecord, smNumbers,
                supplementConfig.getSmTableScheme(), supplementConfig.getSmDoubleRecord());
    }

    @Override
    public byte[][] getRowKey(Map<Short, byte[]> fieldsData, TableSupplementConfig supplementConfig, RichCtlConfig ctl, long timeInRecord) {
        long[] smNumbers = extractSMPrimaryNumber(supplementConfig, fieldsData);
        return getRowKey(ctl.getCtlConfig().tableId, ctl.getCtlConfig().version, timeInRecord, smNumbers,
                supplementConfig.getSmTableScheme(), supplementConfig.getSmDoubleRecord());
    }

    /**
     * In a slot, -1 marks an unparseable number and 0 an unfilled one; if both slots are -1, no
     * key is made. If only the first is -1, the second moves to the lead with flag 2. With 'true'
     * or 'auto' and both slots non-zero and different, two keys are made, one led by each number;
     * any other setting gives one key. E.g. {0, 555} with 'true' gives one key led by 555, flag 2.
     */
    public byte[][] getRowKey(String tableId, int version, long timeInRecord, long[] smNumbers, int scheme, String doubleRecord) {
        int rowkeyNum = 1;
        // This becomes the tag's high nibble: 1 when the first slot leads the key, 2 when the
        // second does.
        int flag = 1;
        long firstNumber = smNumbers[0];
        long secondNumber = smNumbers[1];
        if (firstNumber == -1) {
            if (secondNumber == -1) {
                return new byte[0][];
            } else {
                rowkeyNum = 1;
                firstNumber = secondNumber;
                secondNumber = -1;
                flag = 2;
            }
        } else if (secondNumber == -1) {
            rowkeyNum = 1;
        } else if (doubleRecord.equalsIgnoreCase("auto") && firstNumber == secondNumber) {
            rowkeyNum = 1;
            secondNumber = 0;
        } else if (doubleRecord.equalsIgnoreCase("true") || doubleRecord.equalsIgnoreCase("auto")) {
            if (firstNumber == 0) {
                rowkeyNum = 1;
                firstNumber = secondNumber;
                secondNumber = 0;
                flag = 2;
            } else if (secondNumber == 0) {
                rowkeyNum = 1;
            } else {
                rowkeyNum = 2;
            }
        } else if (doubleRecord.equalsIgnoreCase("false")) {
            rowkeyNum = 1;
        }

        byte[][] rowkeys = new byte[rowkeyNum][];
        // Murmur3 runs over the decimal text of scheme and lead number, then abs and mod 1000 give
        // a bucket that fits the leading short; a given number always lands in the same bucket.
        int  headHashValue = Math.abs(Hash.getInstance(Hash.MURMUR_HASH3).hash(getHead(scheme, firstNumber))) % 1000;
        byteBuffer.clear();
        byteBuffer.putShort((short)headHashValue);
        byteBuffer.put((byte)scheme);
        byteBuffer.putLong(firstNumber);
        byteBuffer.putLong(timeInRecord);
        byteBuffer.putLong(secondNumber);
        // The table id text is parsed as an int and only its low 8 bits are kept, e.g. "12"
        // becomes byte 12. The tag below packs the flag over the version, e.g. flag 2 with version
        // 3 gives 0x23.
        byteBuffer.put(Integer.valueOf(tableId).byteValue());
        byteBuffer.put((byte) getTagValue(flag, version));
        byteBuffer.put(Bytes.toBytes(GenerateUtil.buildRandomCode(4)));
        // The next key overwrites the shared array, so the whole array is copied here.
        rowkeys[0] = copyTo(byteBuffer.array());

        // The numbers are swapped and the flag is fixed at 2, so either number leads a key.
        if (rowkeyNum == 2) {
            byteBuffer.clear();
            headHashValue = Math.abs(Hash.getInstance(Hash.MURMUR_HASH3).hash(getHead(scheme, secondNumber))) % 1000;
            byteBuffer.putShort((short)headHashValue);
            byteBuffer.put((byte)scheme);
            byteBuffer.putLong(secondNumber);
            byteBuffer.putLong(timeInRecord);
            byteBuffer.putLong(firstNumber);
            byteBuffer.put(Integer.valueOf(tableId).byteValue());
            byteBuffer.put((byte) getTagValue(2, version));
            byteBuffer.put(Bytes.toBytes(GenerateUtil.buildRandomCode(4)));
            rowkeys[1] = copyTo(byteBuffer.array());
        }
        return rowkeys;
    }

    /**
     * Starts from {0, 0}; each configured field, in index order, updates the slots in place
     * through validPhone.
     */
    private long[] extractSMPrimaryNumber(TableSupplementConfig supplementConfig, List<byte[]> fieldsData) {
        long[] smNos = new long[2];
        short[] rowKeyFieldIndexList = supplementConfig.getSmPhoneNumberList();
        String prefixPattern = supplementConfig.getSmPhonePattern().trim();
        for (short i = 0; i < rowKeyFieldIndexList.length; i++) {
             validPhone(smNos, fieldsData.get(rowKeyFieldIndexList[i]), prefixPattern);
        }
        return smNos;
    }

    private long[] extractSMPrimaryNumber(TableSupplementConfig supplementConfig, Map<Short, byte[]> fieldsData) {
        long[] smNos = new long[2];
        short[] rowKeyFieldIndexList = supplementConfig.getSmPhoneNumberList();
        String prefixPattern = supplementConfig.getSmPhonePattern().trim();
        for (short i = 0; i < rowKeyFieldIndexList.length; i++) {
            validPhone(smNos, fieldsData.get(rowKeyFieldIndexList[i]), prefixPattern);
        }
        return smNos;
    }

    private void validPhone(long[] output_smNos, byte[] fieldValue, String prefixPattern) {
        // An empty value leaves both slots unchanged; a leading '+' is removed before parsing.
        if (fieldValue.length == 0) return;
        final String phoneWithPrefix = new String(fieldValue).trim();
        String phoneNumber = phoneWithPrefix;
        if (phoneWithPrefix.startsWith("+")) {
            phoneNumber = phoneWithPrefix.substring(1);
        }
        // Slot 0 takes the first value seen, and a later primary-pattern number pushes it down
        // into slot 1.
        if (output_smNos[0] == 0 || output_smNos[0] == -1) {
            output_smNos[0] = parsePhoneNumber(phoneNumber);
        } else if (output_smNos[1] == 0 || output_smNos[1] == -1) {
            if (isPrimaryNumber(prefixPattern, phoneNumber)) {
                final long tmp = output_smNos[0];
                output_smNos[0] = parsePhoneNumber(phoneNumber);
                output_smNos[1] = tmp;
            } else {
                output_smNos[1] = parsePhoneNumber(phoneNumber);
            }
        } else {
            if (isPrimaryNumber(prefixPattern, phoneNumber)) { //两个号码都已存在时，只有主号才会替换已有号码。
                // Parsing removed the '86' country code from stored numbers, so it is put back
                // before slot 0 is tested against the 13-character pattern.
                if (!isPrimaryNumber(prefixPattern, "86" + String.valueOf(output_smNos[0]))) {
                    output_smNos[0] = parsePhoneNumber(phoneNumber);
                } else {
                    output_smNos[1] = parsePhoneNumber(phoneNumber);
                }
            }
        }
    }

    private boolean isPrimaryNumber(String prefixPattern, String phoneNumber) {
        // E.g. pattern "86139" matches "8613900000000"; an empty pattern makes no number primary.
        return !prefixPattern.isEmpty() && phoneNumber.length() == 13 && phoneNumber.startsWith(prefixPattern);
    }

    private long parsePhoneNumber(String phoneNumber) {
        if (phoneNumber.isEmpty()) return 0L;
        // E.g. "8613900000000" is stored as 13900000000.
        if (phoneNumber.length() == 13 && phoneNumber.startsWith("86")) {
            phoneNumber = phoneNumber.substring(2);
            return Long.parseLong(phoneNumber);
        }
        if (phoneNumber.length() <= 19) {
            // Equal-length digit strings sort the same as their values, so this rejects 19-digit
            // values above Long.MAX_VALUE. Longer strings also give -1, and non-digit text throws
            // NumberFormatException to the caller.
            if (phoneNumber.length() == 19 && phoneNumber.compareTo(LONG_MAX_VALUE_STRING) > 0) {
                return -1L;
            }
            return Long.parseLong(phoneNumber);
        } else {
            return -1L;
        }

    }

    private int getTagValue(int flag, int version) {
        return (flag << 4) + version;
    }

    private byte[] getHead(int scheme, long smNumber) {
        // E.g. scheme 1 and number 13900000000 give "113900000000".
        return Bytes.toBytes(scheme + "" + smNumber);
    }

    private byte[] copyTo(byte[] array) {
        byte[] newRowkey = new byte[array.length];
        System.arraycopy(array, 0, newRowkey, 0, array.length);
        return newRowkey;
    }
}
