// Stand-in for the Zebra EMDK ScannerConfig (vendor SDK not available here): the decoder switches the app sets.
package com.symbol.emdk.barcode;

public class ScannerConfig {
    public static class Decoder { public boolean enabled; }

    public static class DecoderParams {
        public final Decoder code128 = new Decoder();
        public final Decoder dataMatrix = new Decoder();
        public final Decoder qrCode = new Decoder();
    }

    public final DecoderParams decoderParams = new DecoderParams();
}
