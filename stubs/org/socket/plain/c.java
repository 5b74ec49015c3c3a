// Stand-in for the socket connection class that ServerSettings.connection is typed with; the library
// it came from is not in this build. Nothing in the program creates or uses one: the field stays null.
package org.socket.plain;

public class c {
}
