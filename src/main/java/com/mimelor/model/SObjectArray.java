/*
 * Pairs an int-keyed SparseArray and an ArrayList of one SObject subtype, keeping the references
 * the constructor receives.
 */
package com.mimelor.model;

import android.util.SparseArray;

import java.util.ArrayList;

public class SObjectArray <T extends SObject> {

	public  SparseArray<T> list;
	public  ArrayList<T> arrayList;
	
	public SObjectArray(SparseArray<T> list,  ArrayList<T> arrayList) {
		this.list = list;
		this.arrayList = arrayList;
	}
}
