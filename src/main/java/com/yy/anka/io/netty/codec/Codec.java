/*
 * Supplies a matching Netty encoder for T and a byte-to-message decoder.
 */
package com.yy.anka.io.netty.codec;

import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.MessageToByteEncoder;

public interface Codec<T> {

	public MessageToByteEncoder<T> getEncoder();

	public ByteToMessageDecoder getDecoder();

}
