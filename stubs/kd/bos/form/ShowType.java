// Stand-in for the host platform's API: form show types.
package kd.bos.form;

public enum ShowType { Modal, MainNewTabPage, NewWindow, Floating, InContainer, NonModal }
