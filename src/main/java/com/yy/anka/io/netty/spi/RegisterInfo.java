/*
 * Mutable holder that carries a NettyContext into the Registerable calls.
 */
package com.yy.anka.io.netty.spi;

public class RegisterInfo {
	public NettyContext context;
}
