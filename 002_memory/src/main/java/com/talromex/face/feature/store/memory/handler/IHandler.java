/*
 * Single-method contract for processors that receive a message object and may throw.
 */
package com.talromex.face.feature.store.memory.handler;

public interface IHandler {

	void handle(Object message) throws Exception;

}
