// Stand-in for the maker's base library, which can't be had: only the constructor MinioFileClient calls.
package com.ohaotian.plugin.base.exception;

public class ZTBusinessException extends RuntimeException {

    public ZTBusinessException(String message) {
        super(message);
    }
}
