/*
 * Common serializable base for ICommand implementations; it adds no state or behavior.
 */
package cc.diffusion.progression.android.command.mobile;

import java.io.Serializable;

public abstract class BaseCommand implements ICommand, Serializable {
	
	protected BaseCommand() {
	}
	
}
