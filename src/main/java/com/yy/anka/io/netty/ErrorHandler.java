/*
 * Judges a pipeline error; NettyHandler skips its own logging and closing when this returns true.
 */
package com.yy.anka.io.netty;

import io.netty.channel.ChannelHandlerContext;

public interface ErrorHandler {
	public boolean handlerError(ChannelHandlerContext ctx, Object cause) throws Exception;
}
