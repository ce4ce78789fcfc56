/*
 * The start and stop lifecycle contract that NioServer implements.
 */
package com.yy.anka.io.netty;

public interface Server{
	public void start() throws Exception;
	
	public void stop();
	
}
