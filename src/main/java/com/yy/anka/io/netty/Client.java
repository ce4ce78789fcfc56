/*
 * A Closeable link to one remote address that sends S requests and reports whether it is connected
 * or closed.
 */
package com.yy.anka.io.netty;

import java.io.Closeable;
import java.net.SocketAddress;

public interface Client<S> extends Closeable{
	public SocketAddress getRemoteAddress();
	/**发送请求，客户端使用
	  */
	public void send(S request) throws Exception;
	

	public boolean closed();
	
	public boolean connected();
}
