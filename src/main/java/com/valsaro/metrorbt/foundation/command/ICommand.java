package com.valsaro.metrorbt.foundation.command;

/**
 * A unit of work that a manager runs. execute returns whether the work was started.
 */
public interface ICommand {
    boolean execute();
}
