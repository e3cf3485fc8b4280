package com.project.materialmessaging.fragments.classes;

/**
 * A contact's vCard read for attaching: the contact's name and the vCard bytes.
 */
public class VCard {
    public final String name;
    public final byte[] bytes;

    public VCard(String name, byte[] bytes) {
        this.name = name;
        this.bytes = bytes;
    }
}
