/*
 * Stand-in for the host platform's IOperateInfo (not the real one), written from this project's callers.
 * One error or validation message of an operation.
 */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();
}
