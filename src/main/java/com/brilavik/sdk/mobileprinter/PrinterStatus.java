/*
 * Decodes an 8-byte status block, whose first byte has upper nibble 0xC0 and whose other bytes
 * have upper nibble 0xD0, into an immutable snapshot of error flags, state flags and a battery
 * level tagged with a client identifier. parsePrinterStatus checks the length first, then runs
 * isPrinterStatus over the bytes, then feeds the decoded bits into a PrinterStatusBuilder, whose
 * build call passes its fields to the private constructor. Reads wrap modulo the array length, so
 * the block may start near the end of the input array. A second parsePrinterStatus overload copies
 * an existing snapshot and changes only the offline flag. Snapshots compare and hash on every
 * field, including the client identifier.
 */
package com.brilavik.sdk.mobileprinter;

import com.brilavik.sdk.mobileprinter.utility.Logging;

/**
 * Printer's Status
 */
public class PrinterStatus {

    /**
     * Tag passed to Logging.d together with the identifier when a block is rejected.
     */
    private static final String TAG = PrinterStatus.class.getSimpleName();

    /**
     * Required upper nibble of the first block byte; every later byte must carry this value plus
     * 0x10, which is 0xD0, in its upper nibble.
     */
    public static final char ASBINFO_FIRST_IDENTIFIER = 0xC0;
    /**
     * Exact block length the five-argument parser accepts; any other size yields null.
     */
    public static final int ASBINFO_SIZE = 8;

    /** Client Identifier that created this status. */
    public final String clientAddress;

    // 1st byte
    /** Power Voltage Error */
    private final boolean errVoltage;
    /** Error hardware */
    private final boolean errHardware;
    /** Error print head temperature */
    private final boolean errHeadTemperature;

    // 2nd byte
    /** Error out of paper */
    private final boolean errOutOfPaper;
    /** Error mark paper jam */
    private final boolean errMarkPaperJam;
    /** Error cover open */
    private final boolean errCoverOpen;

    // 6th byte
    /** Error battery */
    private final boolean errBattery;

    // 3rd byte
    /** Feed switch state */
    private final boolean stateFeedSwitch;
    /** Paper feed state */
    private final boolean statePaperFeed;
    /** Return waiting state */
    private final boolean stateReturnWaiting;

    // 5th byte
    /** Rewriting state of flash memory */
    private final boolean stateFlashMemoryRewriting;

    // 6th byte
    /** Battery level monitor */
    private final int stateBattery;

    /** Offline state */
    private final boolean stateOffline;

    /**
     * Computed once in the constructor, which works because every field it covers is final and
     * never changes.
     */
    private final int hashCode;

    /**
     * clientAddress must be non-null, because calHash calls its hashCode while the object is being
     * built.
     */
    private PrinterStatus(PrinterStatusBuilder builder) {
        this.clientAddress = builder.clientAddress;
        this.errVoltage = builder.errVoltage;
        this.errHardware = builder.errHardware;
        this.errHeadTemperature = builder.errHeadTemperature;
        this.errOutOfPaper = builder.errOutOfPaper;
        this.errMarkPaperJam = builder.errMarkPaperJam;
        this.errCoverOpen = builder.errCoverOpen;
        this.errBattery = builder.errBattery;
        this.stateFeedSwitch = builder.stateFeedSwitch;
        this.statePaperFeed = builder.statePaperFeed;
        this.stateReturnWaiting = builder.stateReturnWaiting;
        this.stateFlashMemoryRewriting = builder.stateFlashMemoryRewriting;
        this.stateBattery = builder.stateBattery;
        this.stateOffline = builder.stateOffline;

        // Must run after every assignment above, because calHash reads the fields that were just
        // set.
        hashCode = calHash();
    }

    /**
     * Lists every flag and the battery level but leaves out clientAddress; the offline state
     * appears under the label errOffline, which matches the getter name.
     */
    @Override
    public String toString() {
        String s0 = "errVoltage = " + errVoltage + ",";
        String s1 = "errHardware = " + errHardware + ",";
        String s2 = "errHeadTemperature = " + errHeadTemperature + ",";
        String s3 = "errOutOfPaper = " + errOutOfPaper + ",";
        String s4 = "getErrMarkPaperJame = " + errMarkPaperJam + ",";
        String s5 = "errCoverOpen = " + errCoverOpen + ",";
        String s6 = "errBattery = " + errBattery + ",";
        String s7 = "stateFeedSwitch = " + stateFeedSwitch + ",";
        String s8 = "statePaperFeed = " + statePaperFeed + ",";
        String s9 = "stateReturnWaiting = " + stateReturnWaiting + ",";
        String s10 = "stateFlashMemoryRewriting = " + stateFlashMemoryRewriting + ",";
        String s11 = "stateBattery = " + stateBattery + ",";
        String s12 = "errOffline = " + stateOffline;

        return s0 + s1 + s2 + s3 + s4 + s5 + s6 + s7 + s8 + s9 + s10 + s11 + s12;
    }

    /**
     * Returns the cached value, which stays consistent with equals because calHash mixes exactly
     * the fields that equals compares.
     */
    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (! (o instanceof PrinterStatus)) {
            return false;
        }
        PrinterStatus rhs = (PrinterStatus)o;

        // Two snapshots are equal only when the client identifier and all thirteen flag and
        // battery fields match; the outer negation turns "any field differs" into false.
        return
                !(!clientAddress.equals(rhs.clientAddress)
                || errVoltage != rhs.errVoltage
                || errHardware != rhs.errHardware
                || errHeadTemperature != rhs.errHeadTemperature
                || errOutOfPaper != rhs.errOutOfPaper
                || errMarkPaperJam != rhs.errMarkPaperJam
                || errCoverOpen != rhs.errCoverOpen
                || errBattery != rhs.errBattery
                || stateFeedSwitch != rhs.stateFeedSwitch
                || statePaperFeed != rhs.statePaperFeed
                || stateReturnWaiting != rhs.stateReturnWaiting
                || stateFlashMemoryRewriting != rhs.stateFlashMemoryRewriting
                || stateBattery != rhs.stateBattery
                || stateOffline != rhs.stateOffline
                )
                ;
    }

    /**
     * Folds the identifier's hash and each field into a base-31 polynomial, counting booleans as 1
     * or 0 and the battery level as its raw int; int overflow simply wraps.
     */
    private int calHash() {
        int _hash = clientAddress.hashCode();
        _hash = _hash * 31 + (errVoltage?1:0);
        _hash = _hash * 31 + (errHardware?1:0);
        _hash = _hash * 31 + (errHeadTemperature?1:0);

        _hash = _hash * 31 + (errOutOfPaper?1:0);
        _hash = _hash * 31 + (errMarkPaperJam?1:0);
        _hash = _hash * 31 + (errCoverOpen?1:0);

        _hash = _hash * 31 + (errBattery?1:0);
        _hash = _hash * 31 + (stateFeedSwitch?1:0);
        _hash = _hash * 31 + (statePaperFeed?1:0);
        _hash = _hash * 31 + (stateReturnWaiting?1:0);

        _hash = _hash * 31 + (stateFlashMemoryRewriting?1:0);
        // The level enters unchanged, so levels 2 and 3 with all other fields equal differ by
        // exactly 31 in the final hash.
        _hash = _hash * 31 + stateBattery;
        _hash = _hash * 31 + (stateOffline?1:0);
        return _hash;
    }

    /**
     * Same as the five-argument form with online set to true, so any snapshot it returns is marked
     * not offline.
     */
    public static PrinterStatus parsePrinterStatus(String destIdentifier, byte[] byteArray, int startIndex, int size) {
        return parsePrinterStatus(destIdentifier, byteArray, startIndex, size, true);
    }

    /**
     * Returns null when size is not ASBINFO_SIZE or the nibble check fails; otherwise it returns a
     * snapshot whose offline flag is the inverse of online.
     */
    public static PrinterStatus parsePrinterStatus(String destIdentifier, byte[] byteArray, int startIndex, int size, boolean online) {
        // This check comes first, so the nibble scan below only ever runs over exactly eight
        // bytes.
        if (size != ASBINFO_SIZE) {
            Logging.d(TAG, destIdentifier, "invalid length size: " + size);
            return null;
        }

        if (!isPrinterStatus(byteArray, startIndex, size)) {
            Logging.d(TAG, destIdentifier, "Data is not printer status.");
            return null;
        }

        PrinterStatusBuilder builder = new PrinterStatusBuilder(destIdentifier);
        for (int i = startIndex; i < startIndex + size; i++) {
            // Wraps the read position: with a 16-byte array and startIndex 12, offsets 0 to 7 read
            // indices 12, 13, 14, 15, 0, 1, 2, 3.
            int index = i % byteArray.length;
            byte _byte = byteArray[index];

            // Switches on the offset within the block rather than on the array index, so wrapping
            // does not change which byte feeds which field.
            switch (i - startIndex) {
                case 0:
                    builder.errVoltage(parseBoolean(_byte & 1));
                    builder.errHardware(parseBoolean(_byte & 2));
                    builder.errHeadTemperature(parseBoolean(_byte & 4));
                    break;
                case 1:
                    // Bit 0 marks out of paper, bit 2 a mark paper jam and bit 3 an open cover;
                    // bit 1 is ignored. For 0xD9 (1101 1001), out of paper and cover open are true
                    // and the jam flag is false.
                    builder.errOutOfPaer(parseBoolean(_byte & 1));
                    builder.errMarkPaperJam(parseBoolean(_byte & 4));
                    builder.errCoverOpen(parseBoolean(_byte & 8));
                    break;
                case 2:
                    builder.stateFeedSwitch(parseBoolean(_byte & 1));
                    builder.statePaperFeed(parseBoolean(_byte & 4));
                    builder.stateReturnWaiting(parseBoolean(_byte & 8));
                    break;
                // Offset 3 feeds no field, and offsets 6 and 7 match no case, so for those three
                // bytes only the upper nibble matters, through isPrinterStatus.
                case 3:
                    break;
                case 4:
                    builder.stateFlashMemoryRewriting(parseBoolean(_byte & 1));
                    break;
                // The low three bits give a battery level from 0 to 7 and bit 3 gives the battery
                // error; for 0xDA (1101 1010), the level is 2 and errBattery is true.
                case 5:
                    builder.stateBattery(_byte & 7);
                    builder.errBattery(parseBoolean(_byte & 8));
                    break;
            }
            // Runs on every pass but always writes the same value, !online, so the final offline
            // flag depends only on the argument.
            if (online) {
                builder.stateOffline(false);
            } else {
                builder.stateOffline(true);
            }
        }
        // Booleans tied to no bit keep their default of false, and offset 5 always replaces the
        // default battery level of 3.
        return builder.build();
    }

    /**
     * Returns a new snapshot that copies every field of status except the offline flag, which
     * becomes !online; a null status gives null.
     */
    public static PrinterStatus parsePrinterStatus(PrinterStatus status, boolean online) {
        if (status == null) {
            return null;
        }
        // The copy keeps the same identifier, so it equals the original exactly when !online
        // equals status.getErrOffline().
        PrinterStatusBuilder builder = new PrinterStatusBuilder(status.clientAddress);
        builder
                .errVoltage(status.errVoltage)
                .errHardware(status.errHardware)
                .errHeadTemperature(status.errHeadTemperature)

                .errOutOfPaer(status.errOutOfPaper)
                .errMarkPaperJam(status.errMarkPaperJam)
                .errCoverOpen(status.errCoverOpen)

                .stateFeedSwitch(status.stateFeedSwitch)
                .statePaperFeed(status.statePaperFeed)
                .stateReturnWaiting(status.stateReturnWaiting)
                .stateFlashMemoryRewriting(status.stateFlashMemoryRewriting)

                .stateBattery(status.stateBattery)
                .errBattery(status.errBattery)

                .stateOffline(!online)
        ;
        // The new instance computes its own hash, since its offline flag may differ from the
        // original's.
        return builder.build();
    }

    // Getter methods

    public boolean getErrVoltage() {
        return errVoltage;
    }

    public boolean getErrHardware() {
        return errHardware;
    }

    public boolean getErrHeadTemperature() {
        return errHeadTemperature;
    }

    public boolean getErrOutOfPaper() {
        return errOutOfPaper;
    }

    public boolean getErrMarkPaperJam() {
        return errMarkPaperJam;
    }

    public boolean getErrCoverOpen() {
        return errCoverOpen;
    }

    public boolean getErrBattery() {
        return errBattery;
    }

    public boolean getStateFeedSwitch() {
        return stateFeedSwitch;
    }

    public boolean getStatePaperFeed() {
        return statePaperFeed;
    }

    public boolean getStateReturnWaiting() {
        return stateReturnWaiting;
    }

    public boolean getStateFlashMemoryRewriting() {
        return stateFlashMemoryRewriting;
    }

    public int getStateBattery() {
        return stateBattery;
    }

    /**
     * True means offline; both parsers set this only from their online argument, never from the
     * status bytes.
     */
    public boolean getErrOffline() {
        return stateOffline;
    }

    /**
     * Mutable holder whose setters return this for chaining; its public fields can also be written
     * directly, and each build call makes a separate snapshot.
     */
    public static class PrinterStatusBuilder {

        public final String clientAddress;

        public boolean errVoltage = false;
        public boolean errHardware = false;
        public boolean errHeadTemperature = false;

        public boolean errOutOfPaper = false;
        public boolean errMarkPaperJam = false;
        public boolean errCoverOpen = false;

        public boolean errBattery = false;
        public boolean stateFeedSwitch = false;
        public boolean statePaperFeed = false;
        public boolean stateReturnWaiting = false;

        public boolean stateFlashMemoryRewriting = false;

        /**
         * Default level used when no block is decoded; the eight-byte parser always replaces it
         * from the byte at offset 5.
         */
        public int stateBattery = 3;
        /**
         * Defaults to offline, but both parsers overwrite it from their online argument.
         */
        public boolean stateOffline = true;

        /**
         * The identifier must be non-null by the time build runs, because the snapshot hashes it.
         */
        public PrinterStatusBuilder(String clientAddress) {
            this.clientAddress = clientAddress;
        }

        public PrinterStatusBuilder errVoltage(boolean val) {
            errVoltage = val;
            return this;
        }
        public PrinterStatusBuilder errHardware(boolean val) {
            errHardware = val;
            return this;
        }
        public PrinterStatusBuilder errHeadTemperature(boolean val) {
            errHeadTemperature = val;
            return this;
        }

        /**
         * Sets errOutOfPaper; both parsers call it for the out-of-paper bit.
         */
        public PrinterStatusBuilder errOutOfPaer(boolean val) {
            errOutOfPaper = val;
            return this;
        }
        public PrinterStatusBuilder errMarkPaperJam(boolean val) {
            errMarkPaperJam = val;
            return this;
        }
        public PrinterStatusBuilder errCoverOpen(boolean val) {
            errCoverOpen = val;
            return this;
        }

        public PrinterStatusBuilder errBattery(boolean val) {
            errBattery = val;
            return this;
        }
        public PrinterStatusBuilder stateFeedSwitch(boolean val) {
            stateFeedSwitch = val;
            return this;
        }
        public PrinterStatusBuilder statePaperFeed(boolean val) {
            statePaperFeed = val;
            return this;
        }
        public PrinterStatusBuilder stateReturnWaiting(boolean val) {
            stateReturnWaiting = val;
            return this;
        }

        public PrinterStatusBuilder stateFlashMemoryRewriting(boolean val) {
            stateFlashMemoryRewriting = val;
            return this;
        }

        public PrinterStatusBuilder stateBattery(int val) {
            stateBattery = val;
            return this;
        }

        public PrinterStatusBuilder stateOffline(boolean val) {
            stateOffline = val;
            return this;
        }

        /**
         * Reads the current field values into a new snapshot, so later changes to the builder do
         * not reach snapshots already built.
         */
        public PrinterStatus build() {
            return new PrinterStatus(this);
        }
    }

    /**
     * Returns true when the first byte's upper nibble is 0xC0 and each later byte's is 0xD0; low
     * nibbles are not checked, and a size of 0 gives true because the loop never runs.
     */
    public static boolean isPrinterStatus(byte[] byteArray, int startIndex, int size) {
        for (int i = startIndex; i < startIndex + size; i++) {
            // Uses the same modulo wrap as the parser, so both look at the same bytes.
            int index = i % byteArray.length;
            byte _byte = byteArray[index];

            if (i == startIndex) {
                // Masking with the int 0xF0 drops the byte's sign extension, so the byte 0xC5
                // yields 0xC0 rather than a negative value.
                if ((_byte & 0xF0) != ASBINFO_FIRST_IDENTIFIER) {
                    return false;
                }
            } else {
                // For example, 0xD9 passes here while 0xC9 fails at any position after the first.
                if ((_byte & 0xF0) != ASBINFO_FIRST_IDENTIFIER+0x10) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Turns a masked bit into a flag: any nonzero result, such as 8 from _byte & 8, is true.
     */
    private static boolean parseBoolean(int val) {
        if (val == 0) {
            return false;
        }
        return true;
    }
}
