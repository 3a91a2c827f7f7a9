/*
 * Enum constants naming three remote actions, with no fields or methods.
 */
package de.mivavio.easyfiretools;

enum RemoteAction {
    SET_RESULT,
    SHOW_REMOTE_FOLDER,
    TOGGLE_STANDBY
}
