/*
 * STARTING and RUNNING keep IoLoop going; IoManager.active checks exactly these two.
 */
package serialio;

public enum IoState {
    STOPPED,
    STARTING,
    RUNNING,
    STOPPING
}
