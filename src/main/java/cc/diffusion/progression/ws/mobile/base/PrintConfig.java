/*
 * Enumerates three print configuration choices: paper, paperless and all.
 */
package cc.diffusion.progression.ws.mobile.base;

public enum PrintConfig {
    paper, paperless, all;
}
