package ru.talmerio.kerong.intefaces;

/**
 * A session is driven step by step: send the first command, then feed each lock reply back to get
 * the next one.
 */
public interface ISession {
    byte[] getCommandFirstStep();
    byte[] getNextStepCommand(byte[] result);
    String getDeviceName();
    String getDeviceMac();
}
