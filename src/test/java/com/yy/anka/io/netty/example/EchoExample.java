package com.yy.anka.io.netty.example;

import com.yy.anka.io.netty.Dispatcher;
import com.yy.anka.io.netty.NioServer;
import com.yy.anka.io.netty.codec.Codec;
import com.yy.anka.io.netty.spi.NettyContextListener;
import com.yy.anka.io.netty.spi.ShutdownHookContextListener;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * Example start: does the caller's part of a NioServer that answers each line with "echo: line".
 */
public class EchoExample {

	/**
	 * Writes each reply back to the channel it came from.
	 */
	public static final Dispatcher ECHO = (ctx, msg) -> ctx.writeAndFlush("echo: " + msg);

	/**
	 * Decodes inbound bytes into the lines between '\n'; encodes a String followed by '\n'.
	 */
	public static class LineCodec implements Codec<String> {

		@Override
		public MessageToByteEncoder<String> getEncoder() {
			return new MessageToByteEncoder<String>() {
				@Override
				protected void encode(ChannelHandlerContext ctx, String msg, ByteBuf out) {
					out.writeCharSequence(msg + "\n", StandardCharsets.UTF_8);
				}
			};
		}

		@Override
		public ByteToMessageDecoder getDecoder() {
			return new ByteToMessageDecoder() {
				@Override
				protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
					int end = in.indexOf(in.readerIndex(), in.writerIndex(), (byte) '\n');
					if (end >= 0) {
						out.add(in.readCharSequence(end - in.readerIndex(), StandardCharsets.UTF_8).toString());
						in.skipBytes(1);
					}
				}
			};
		}
	}

	public static void main(String[] args) throws Exception {
		NioServer server = new NioServer();
		server.setPort(args.length > 0 ? Integer.parseInt(args[0]) : 9000);
		server.setCodec(new LineCodec());
		server.setHandlerDispatcher(ECHO);
		server.setCloseOnIdle("60s");
		server.setTcpKeepAlive("true");
		server.setEnableMonitor(true);
		server.setContextListeners(Collections.<NettyContextListener>singletonList(new ShutdownHookContextListener()));
		server.start();
	}
}
