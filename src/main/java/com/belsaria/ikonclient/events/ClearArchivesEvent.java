/*
 * Empty message class: its type alone is the whole signal.
 */
package com.belsaria.ikonclient.events;

public class ClearArchivesEvent {

}
