/*
 * Gathers the boss and worker event loop groups of each started context and, on the first start
 * only, registers one JVM shutdown hook that stops them. The hook waits three seconds, then
 * gracefully shuts down every boss group before any worker group, waiting at most five seconds for
 * each.
 */
package com.yy.anka.io.netty.spi;

import io.netty.channel.EventLoopGroup;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShutdownHookContextListener implements NettyContextListener {

	private static final Logger logger = LoggerFactory.getLogger(ShutdownHookContextListener.class);

	private volatile boolean hookAdded = false;

	/**
	 * Copy-on-write sets drop duplicate groups and let the hook iterate while a start is still
	 * adding.
	 */
	private Set<EventLoopGroup> bossGroupSet = new CopyOnWriteArraySet<>();

	private Set<EventLoopGroup> workerGroupSet = new CopyOnWriteArraySet<>();

	@Override
	public void postInit(NettyContext context) {

	}

	@Override
	public void postStarted(NettyContext context) {

		// The lock makes the check and set of hookAdded atomic, so concurrent starts register only
		// one hook.
		synchronized (this) {

			if (!hookAdded) {

				Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {

					@Override
					public void run() {
						try {

							logger.info("start to shutdown netty resource");

							Thread.sleep(3000);

							for (EventLoopGroup eventLoopGroup : bossGroupSet) {
								try {
									// Each group's error is caught here, so one failure does not
									// skip the remaining groups.
									eventLoopGroup.shutdownGracefully().awaitUninterruptibly(5, TimeUnit.SECONDS);
								} catch (Exception e) {
									logger.error("ankaio shutdown boss group error", e);
								}
							}

							for (EventLoopGroup eventLoopGroup : workerGroupSet) {
								try {
									eventLoopGroup.shutdownGracefully().awaitUninterruptibly(5, TimeUnit.SECONDS);
								} catch (Exception e) {
									logger.error("ankaio shutdown worker group error", e);
								}
							}

						} catch (Exception e) {
							logger.error("ankaio netty shutdown hook error", e);
						}
					}

				}));

				hookAdded = true;

			}

		}

		EventLoopGroup bossGroup = context.getBossGroup();

		EventLoopGroup workerGroup = context.getWorkerGroup();

		if (bossGroup != null) {
			bossGroupSet.add(bossGroup);
		}

		if (workerGroup != null) {
			workerGroupSet.add(workerGroup);
		}

	}

}
