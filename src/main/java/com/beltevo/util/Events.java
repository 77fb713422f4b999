package com.beltevo.util;

import com.midera.tqlpencomm.bean.ElementCode;

/**
 * EventBus events posted by BLECBModule.
 */
public class Events {

    /** An element code read by the pen, with its raw value. */
    public static class ReceiveElementCode {
        public final ElementCode elementCode;
        public final long value;

        public ReceiveElementCode(ElementCode elementCode, long value) {
            this.elementCode = elementCode;
            this.value = value;
        }
    }

    /** A pen error message. */
    public static class ReceiveError {
        public final String message;

        public ReceiveError(String message) {
            this.message = message;
        }
    }
}
