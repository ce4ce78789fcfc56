/*
 * Passes each inbound message to a Dispatcher and decides what happens to the channel on errors
 * and idle events. An exception goes first to the optional ErrorHandler, and unless that returns
 * true, the handler logs a warning and closes the channel. An IdleStateEvent from an
 * IdleStateHandler earlier in the pipeline closes the connection, and other user events pass on
 * unchanged.
 */
package com.yy.anka.io.netty;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Both fields are final and set once in the constructor, so one instance may sit in many
 * pipelines.
 */
@ChannelHandler.Sharable
public class NettyHandler extends SimpleChannelInboundHandler<Object>{
	private static final Logger LOGGER = LoggerFactory.getLogger(NettyHandler.class);
	private final Dispatcher handlerDispatcher;
	private final ErrorHandler errorHandler;
	public NettyHandler(Dispatcher handlerDispatcher,ErrorHandler errorHandler){
		this.handlerDispatcher = handlerDispatcher;
		this.errorHandler = errorHandler;
	}
	@Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		if(errorHandler != null){
			// A true result means the error was handled: nothing is logged and the channel stays
			// open.
			boolean ignore = errorHandler.handlerError(ctx, cause);
			if(ignore){
				return;
			}
		}
        LOGGER.warn("NettyHandler ERROR From {}",ctx.channel().remoteAddress(),cause);
        ctx.close();
	}
	
	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		if (evt instanceof IdleStateEvent) {
			//闲置超时，关闭连接
			ctx.close();
		} else {
			super.userEventTriggered(ctx, evt);
		}
	}

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        // SimpleChannelInboundHandler releases reference-counted messages after this returns, so a
        // dispatcher that keeps msg past the call needs to retain it.
        handlerDispatcher.process(ctx,msg);
    }

}
