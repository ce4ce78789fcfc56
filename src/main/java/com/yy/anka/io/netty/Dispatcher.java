/*
 * Receives each inbound message with its channel context; NettyHandler forwards every read here.
 */
package com.yy.anka.io.netty;

import io.netty.channel.ChannelHandlerContext;

public interface Dispatcher {
	public void process(ChannelHandlerContext ctx,Object msg) throws Exception;
}
