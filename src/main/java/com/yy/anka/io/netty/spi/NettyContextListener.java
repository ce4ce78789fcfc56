/*
 * Callback pair that receives a NettyContext at two lifecycle points, after init and after start.
 */
package com.yy.anka.io.netty.spi;

public interface NettyContextListener {

	void postInit(NettyContext context);

	void postStarted(NettyContext context);

}
