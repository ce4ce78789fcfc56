/*
 * Registration contract split into before, main and after steps, each given a RegisterInfo.
 */
package com.yy.anka.io.netty.spi;

public interface Registerable {

	void register(RegisterInfo registerInfo);

	void beforeRegister(RegisterInfo registerInfo);

	void afterRegister(RegisterInfo registerInfo);

}
