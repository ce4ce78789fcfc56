/*
 * A mutable bean with no logic: each setter stores its value as given and the matching getter
 * returns it, with no checks, so unset references read as null and unset ints as 0. The server
 * test's listener collects the instances passed to postInit and postStarted and compares each
 * one's getPort with the server's port.
 */
package com.yy.anka.io.netty.spi;

import com.yy.anka.io.netty.codec.Codec;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.EventLoopGroup;

/**
 * What NioServer hands its listeners: its settings, event loop groups and configured bootstrap.
 */
public class NettyContext {
	private String protocol;
	/**
	 * The wildcard lets any Codec, such as a line codec over String, be stored without tying this
	 * class to one message type.
	 */
	private Codec<?> codec;
	private int port;
	private int acceptCount;
	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;
	private ServerBootstrap bootstrap;

	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	public Codec<?> getCodec() {
		return codec;
	}
	public void setCodec(Codec<?> codec) {
		this.codec = codec;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public int getAcceptCount() {
		return acceptCount;
	}
	public void setAcceptCount(int acceptCount) {
		this.acceptCount = acceptCount;
	}
	public EventLoopGroup getBossGroup() {
		return bossGroup;
	}
	public void setBossGroup(EventLoopGroup bossGroup) {
		this.bossGroup = bossGroup;
	}
	public EventLoopGroup getWorkerGroup() {
		return workerGroup;
	}
	public void setWorkerGroup(EventLoopGroup workerGroup) {
		this.workerGroup = workerGroup;
	}
	public ServerBootstrap getBootstrap() {
		return bootstrap;
	}
	public void setBootstrap(ServerBootstrap bootstrap) {
		this.bootstrap = bootstrap;
	}
}
