package com.calnovex.driver;

// Only passed to AsyncTask.execute by callers; their tasks build their requests themselves.
public class ApiConnector {
}
