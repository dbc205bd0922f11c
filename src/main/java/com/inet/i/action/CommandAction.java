package com.inet.i.action;

/**
 * Action that carries a command with a target and arguments.
 */
public abstract class CommandAction extends BaseAction {

    /**
     * Command, target and arguments are stored as given, with no parsing or checks. The arguments
     * stay one string, not a list.
     */
    private String command;

    private String target;

    private String arguments;

    /**
     * Create the CommandAction.
     *
     * @param name the name of the action
     * @param command the command
     * @param target the target parameter
     * @param arguments the arguments for the command
     */
    public CommandAction( String name, String command, String target, String arguments ) {
        super( name );
        this.command = command;
        this.target = target;
        this.arguments = arguments;
    }

    /**
     * Return the command.
     *
     * @return the command
     */
    public String getCommand() {
        return command;
    }

    /**
     * Return the target parameter.
     *
     * @return the target
     */
    public String getTarget() {
        return target;
    }

    /**
     * Return the arguments for the command.
     *
     * @return the arguments
     */
    public String getArguments() {
        return arguments;
    }
}
