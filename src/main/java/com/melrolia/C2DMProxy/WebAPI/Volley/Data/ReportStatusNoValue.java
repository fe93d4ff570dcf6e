package com.melrolia.C2DMProxy.WebAPI.Volley.Data;

/**
 * A success reply whose body carries nothing the caller reads.
 */
public class ReportStatusNoValue {
}
