/*
 * Builds and runs a Netty TCP server from values given through setters, using epoll classes on
 * Linux and NIO elsewhere. start calls init, which creates the event loop groups unless some were
 * injected, sets socket options, installs each connection's pipeline and then calls postInit on
 * the context listeners. The pipeline holds an optional traffic shaper, the codec's decoder and
 * encoder, an optional idle timer and NettyHandler. A separate thread binds the port, calls
 * postStarted once bound and blocks until the server channel closes, so start returns before the
 * port is open. stop halts the monitor, shaper and both groups, then runs the registered shutdown
 * hooks.
 */
package com.yy.anka.io.netty;

import com.yy.anka.io.netty.codec.Codec;
import com.yy.anka.io.netty.spi.NettyContext;
import com.yy.anka.io.netty.spi.NettyContextListener;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.EpollChannelOption;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.handler.traffic.GlobalTrafficShapingHandler;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NioServer implements Server{
	protected final static Logger logger = LoggerFactory.getLogger(NioServer.class);
	private Dispatcher handlerDispatcher;
	private ErrorHandler errorHandler;

	private String protocol;
	/**
	 * A number followed by ms, h, s or m, for example "30s"; a blank value means connections are
	 * never closed for idling.
	 */
	private String closeOnIdle ;
	/**
	 * Read with Boolean.valueOf, so only "true" in any letter case turns on SO_KEEPALIVE; null
	 * counts as false.
	 */
	private String tcpKeepAlive;
	/**
	 * This and the next two are applied only on Linux with keep-alive on; null keeps the operating
	 * system default.
	 */
	private Integer tcpKeepIdle;
	private Integer tcpKeepIntvl;
	private Integer tcpKeepCnt;
	private Codec<?> codec;
	/**
	 * Read on the bind thread that start creates.
	 */
	private volatile int port;
	/**
	 * Used as SO_BACKLOG, the queue length for connections not yet accepted.
	 */
	private int acceptCount = 1000;
	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;
	private ServerBootstrap bootstrap;
	/**
	 * A HashSet, so hooks run in no fixed order and the same Runnable is stored once.
	 */
	private Set<Runnable> shutdownHooks = new HashSet<>();
	private boolean enableMonitor = false;
	/**
	 * Created in init only when monitoring is on; the one instance is added to every connection's
	 * pipeline, so its counters cover all traffic together.
	 */
	private GlobalTrafficShapingHandler globalTrafficShapingHandler;
	private ScheduledExecutorService monitorExecutor;
	/**
	 * Wildcard address on the port, set by init and used only in log messages.
	 */
	private InetSocketAddress addr = null;
	/**
	 * Null means no lifecycle notifications.
	 */
	private List<NettyContextListener> contextListeners;
	
	/**
	 * A codec has to be set before connections arrive, since initChannel calls codec.getDecoder()
	 * for each one.
	 */
	public NioServer(){}
	public NioServer(Dispatcher handlerDispatcher,int port,int acceptCount){
		this.handlerDispatcher = handlerDispatcher;
		this.port = port;
		this.acceptCount = acceptCount;
	}
	
	/**
	 * init and postInit run on the caller's thread, but a bind failure is only logged on the bind
	 * thread and never reaches the caller.
	 */
	public void start() throws Exception{
			
	    init();
	    
	    new Thread(new Runnable(){
			@Override
			public void run() {
	        	try {
					// If the bind fails, sync throws, postStarted is skipped and the error goes to
					// the log.
					ChannelFuture f = bootstrap.bind(port).sync();
					notifyPostStarted();
					// Keeps this thread waiting until the server channel closes, for example when
					// stop shuts down the boss group.
					f.channel().closeFuture().sync();
				} catch (Exception e) {
					logger.error("Netty Server start error", e);
				}
			}
}).start();
	    // The monitor may start before the bind finishes; it reads the shaper that init created.
	    if(enableMonitor){
		    startMonitor();
	    }
	}

	/**
	 * Groups already present are kept, so injected groups are reused; each call builds a new
	 * bootstrap.
	 */
	public void init(){
		addr = new InetSocketAddress(getPort());
	    //boss 负责监听TCP套接字，将建立的连接以及对应的SocketChannel交给工作组EvnetLoopGroup，我们这里只有一个监听端口
        if(bossGroup == null){
	    	bossGroup = SystemUtils.IS_OS_LINUX ? new EpollEventLoopGroup():new NioEventLoopGroup();
	    }
	    //WorkerGroup负责实现具体的业务处理
	    if(workerGroup == null){
	    	workerGroup = SystemUtils.IS_OS_LINUX ? new EpollEventLoopGroup():new NioEventLoopGroup();
	    }
	    //流量监控
	    if(enableMonitor){
	    	// 10000 is the counter's check interval in milliseconds, and it is also the monitor's
	    	// logging period.
	    	globalTrafficShapingHandler = new GlobalTrafficShapingHandler(workerGroup, 10000);
	    }
	    // "TRUE" gives true, while "yes", "1" or null give false.
	    Boolean keepAlive = Boolean.valueOf(StringUtils.defaultString(tcpKeepAlive, "false"));
	    bootstrap = new ServerBootstrap();
	    bootstrap.childOption(ChannelOption.SO_KEEPALIVE, keepAlive);
	    // Epoll options only apply to epoll channels, so they are set only on Linux and only when
	    // keep-alive is on.
	    if(SystemUtils.IS_OS_LINUX && keepAlive){
	    	if(tcpKeepIntvl != null){
				bootstrap.childOption(EpollChannelOption.TCP_KEEPINTVL, tcpKeepIntvl);
		    }
		    if(tcpKeepIdle != null){
				bootstrap.childOption(EpollChannelOption.TCP_KEEPIDLE, tcpKeepIdle);
		    }
		    if(tcpKeepCnt != null){
				bootstrap.childOption(EpollChannelOption.TCP_KEEPCNT, tcpKeepCnt);
		    }
	    }
	    bootstrap.group(bossGroup, workerGroup)
	    	.channel(SystemUtils.IS_OS_LINUX ? EpollServerSocketChannel.class:NioServerSocketChannel.class)
	        .option(ChannelOption.SO_BACKLOG, acceptCount)
	        .childOption(ChannelOption.TCP_NODELAY, true)
	        .handler(new LoggingHandler(LogLevel.DEBUG))
	        .childHandler(new ChannelInitializer<SocketChannel>() {
	            @Override
	            protected void initChannel(SocketChannel ch) throws Exception {
	            	if(enableMonitor){
	                	ch.pipeline().addLast(globalTrafficShapingHandler);
	                }
	            	// Inbound bytes pass decode before reaching business_handler, and writes made
	            	// from business_handler pass back through encode.
	            	ch.pipeline().addLast("decode", NioServer.this.codec.getDecoder());        
		            ch.pipeline().addLast("encode", NioServer.this.codec.getEncoder());
				    if(StringUtils.isNotBlank(closeOnIdle)){
					    TimeUnit timeUnit = TimeUnit.MILLISECONDS;
					    int idleTime = 0;
					    // "ms" is checked first because it also ends in "s": "500ms" gives 500 ms,
					    // "2h" gives 2 hours, "30s" gives 30 seconds and "5m" gives 5 minutes.
					    if(NioServer.this.closeOnIdle.endsWith("ms")){
					    	// NumberUtils.toInt returns 0 for text it cannot parse, so "xms"
					    	// leaves idleTime at 0.
					    	idleTime = NumberUtils.toInt(NioServer.this.closeOnIdle.substring(0, NioServer.this.closeOnIdle.length() -2));
					    }
				        else if(NioServer.this.closeOnIdle.endsWith("h")){
				        	timeUnit = TimeUnit.HOURS;
				        	idleTime = NumberUtils.toInt(NioServer.this.closeOnIdle.substring(0, NioServer.this.closeOnIdle.length() -1));
				        }
				        else if(NioServer.this.closeOnIdle.endsWith("s")){
				        	timeUnit = TimeUnit.SECONDS;
				        	idleTime = NumberUtils.toInt(NioServer.this.closeOnIdle.substring(0, NioServer.this.closeOnIdle.length() -1));
				        }
				        else if(NioServer.this.closeOnIdle.endsWith("m")){
				        	timeUnit = TimeUnit.MINUTES;
				        	idleTime = NumberUtils.toInt(NioServer.this.closeOnIdle.substring(0, NioServer.this.closeOnIdle.length() -1));
				        }
				        // An unknown suffix such as "1d", a bare "30" or a zero value leaves
				        // idleTime at 0, and no idle handler is added.
				        if(idleTime >0){
					    	// Reader and writer times are 0, so only the all-idle timer runs; it
					    	// fires when nothing is read or written for idleTime, and NettyHandler
					    	// then closes the channel.
					    	ch.pipeline().addLast("idle_handler",new IdleStateHandler(0,0, idleTime,timeUnit));
					    }
				    }
		            // Each new connection gets its own NettyHandler with the dispatcher and error
		            // handler set at that moment.
		            ch.pipeline().addLast("business_handler", new NettyHandler(NioServer.this.handlerDispatcher,NioServer.this.errorHandler));

		        }
		    });
	    // Listeners see the fully configured bootstrap before any bind.
	    notifyPostInit();
	}
	
	public String getTcpKeepAlive() {
		return tcpKeepAlive;
	}
	public void setTcpKeepAlive(String tcpKeepAlive) {
		this.tcpKeepAlive = tcpKeepAlive;
	}
	/**
	 * The monitor is stopped before the shaper it reads is released; waiting on both groups makes
	 * stop block until they finish, and this includes injected groups.
	 */
	public void stop(){
		logger.info("stoping netty nio server " + addr);
		if(monitorExecutor != null){
			monitorExecutor.shutdownNow();
		}
		if(globalTrafficShapingHandler != null){
			// Frees the shaper's resources, including its traffic counter.
			globalTrafficShapingHandler.release();
		}
		if(bossGroup != null){
			bossGroup.shutdownGracefully().awaitUninterruptibly();
		}
		if(workerGroup != null){
			workerGroup.shutdownGracefully().awaitUninterruptibly();
		}
		for(Runnable task : shutdownHooks){
			task.run();
		}
		logger.info("netty nio server " + addr + " has been stopped");
	}
	
	/**
	 * A daemon thread at minimum priority logs throughput, starting after one second and then
	 * every check interval.
	 */
	private void startMonitor(){
		monitorExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
	      public Thread newThread(Runnable r) {
	    	final Thread t = Executors.defaultThreadFactory().newThread(r);
	        t.setName("netty mornitor");
	        t.setDaemon(true);
	        t.setPriority(Thread.MIN_PRIORITY);
	        return t;
	      }
	    });
		monitorExecutor.scheduleAtFixedRate(new Runnable(){
			@Override
			public void run() {
				// Shifting right by 10 divides bytes by 1024, so 5120 bytes per second is logged
				// as 5 KB/S.
				logger.info(addr + " read speed: {} KB/S , write speed: {} KB/S, cumulative read: {} KB, cumulative write: {} KB, ", 
		    	globalTrafficShapingHandler.trafficCounter().lastReadThroughput() >> 10
		    	, globalTrafficShapingHandler.trafficCounter().lastWriteThroughput() >> 10
		    	, globalTrafficShapingHandler.trafficCounter().cumulativeReadBytes() >> 10
		    	, globalTrafficShapingHandler.trafficCounter().cumulativeWrittenBytes() >> 10);
			}
	    	
	    }, 1000, this.globalTrafficShapingHandler.trafficCounter().checkInterval(), TimeUnit.MILLISECONDS);
	}
	/**
	 * Every notification builds a new NettyContext from the current fields.
	 */
	private void notifyPostInit(){
		if(this.contextListeners != null){
			final NettyContext context = createNettyContext();
			for(NettyContextListener listener : this.contextListeners){
				listener.postInit(context);
			}
		}
	}
	private void notifyPostStarted(){
		if(this.contextListeners != null){
			final NettyContext context = createNettyContext();
			for(NettyContextListener listener : this.contextListeners){
				listener.postStarted(context);
			}
		}
	}
	/**
	 * The dispatcher, error handler and idle setting are not copied into the context.
	 */
	private NettyContext createNettyContext(){
		NettyContext nettyContext = new NettyContext();
		nettyContext.setProtocol(this.protocol);
		nettyContext.setCodec(this.codec);
		nettyContext.setPort(this.port);
		nettyContext.setAcceptCount(this.acceptCount);
		nettyContext.setBossGroup(this.bossGroup);
		nettyContext.setWorkerGroup(this.workerGroup);
		nettyContext.setBootstrap(this.bootstrap);
		return nettyContext;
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
	public Dispatcher getHandlerDispatcher() {
		return handlerDispatcher;
	}
	public void setHandlerDispatcher(Dispatcher handlerDispatcher) {
		this.handlerDispatcher = handlerDispatcher;
	}
	public void setErrorHandler(ErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}
	public Codec<?> getCodec() {
		return codec;
	}
	public void setCodec(Codec<?> codec) {
		this.codec = codec;
	}
	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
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
	public List<NettyContextListener> getContextListeners() {
		return contextListeners;
	}
	public void setContextListeners(List<NettyContextListener> contextListeners) {
		this.contextListeners = contextListeners;
	}
	public boolean isEnableMonitor() {
		return enableMonitor;
	}
	public void setEnableMonitor(boolean enableMonitor) {
		this.enableMonitor = enableMonitor;
	}
	/**
	 * Returns the live set, so changes made through it change what stop runs.
	 */
	public Set<Runnable> getShutdownHooks() {
		return shutdownHooks;
	}
	/**
	 * A null task is ignored.
	 */
	public void addShutdownHook(Runnable task){
		if(task != null){
			this.shutdownHooks.add(task);
		}
	}
	public String getCloseOnIdle() {
		return closeOnIdle;
	}
	public void setCloseOnIdle(String closeOnIdle) {
		this.closeOnIdle = closeOnIdle;
	}
	public Integer getTcpKeepIdle() {
		return tcpKeepIdle;
	}
	public void setTcpKeepIdle(Integer tcpKeepIdle) {
		this.tcpKeepIdle = tcpKeepIdle;
	}
	public Integer getTcpKeepIntvl() {
		return tcpKeepIntvl;
	}
	public void setTcpKeepIntvl(Integer tcpKeepIntvl) {
		this.tcpKeepIntvl = tcpKeepIntvl;
	}
	public Integer getTcpKeepCnt() {
		return tcpKeepCnt;
	}
	public void setTcpKeepCnt(Integer tcpKeepCnt) {
		this.tcpKeepCnt = tcpKeepCnt;
	}
	
}
