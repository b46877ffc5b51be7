// Local stand-in for the Microblink barcode SDK, which no registry serves: a barcode recognizer with no decoder; it takes the code the camera side (RecognizerRunnerView.presentCode) hands it.
package com.microblink.entities.recognizers.blinkbarcode.barcode;

import java.util.HashSet;
import java.util.Set;

public class BarcodeRecognizer {

    /** The read code, or empty while nothing has been read. */
    public static class Result {

        private final String stringData;

        Result(String stringData) {
            this.stringData = stringData;
        }

        public String getStringData() {
            return stringData;
        }

        @Override
        public Result clone() {
            return new Result(stringData);
        }
    }

    private final Set<String> formats = new HashSet<>();
    private Result result = new Result("");

    public void setScanCode128(boolean on) { setFormat("CODE_128", on); }
    public void setScanCode39(boolean on) { setFormat("CODE_39", on); }
    public void setScanQrCode(boolean on) { setFormat("QR_CODE", on); }
    public void setScanEan8(boolean on) { setFormat("EAN_8", on); }
    public void setScanEan13(boolean on) { setFormat("EAN_13", on); }
    public void setScanUpca(boolean on) { setFormat("UPC_A", on); }
    public void setScanUpce(boolean on) { setFormat("UPC_E", on); }
    public void setScanDataMatrix(boolean on) { setFormat("DATA_MATRIX", on); }
    public void setScanItf(boolean on) { setFormat("ITF", on); }
    public void setScanAztecCode(boolean on) { setFormat("AZTEC", on); }
    public void setScanPdf417(boolean on) { setFormat("PDF417", on); }

    private void setFormat(String format, boolean on) {
        if (on) {
            formats.add(format);
        } else {
            formats.remove(format);
        }
    }

    public Result getResult() {
        return result;
    }

    /** Takes a code seen by the camera; with every format off nothing is read. */
    public boolean read(String stringData) {
        if (formats.isEmpty()) {
            return false;
        }
        result = new Result(stringData);
        return true;
    }

    public void reset() {
        result = new Result("");
    }
}
