/*
 * Holds one server entry: a string parameter map, a server name, an adapter name, a priority and a
 * list of further MNGServer objects, so entries can nest into a tree. Values are set in the
 * constructor, and only the parameters and server name can be replaced later. The class does not
 * sort or compare entries by priority itself.
 */
package com.soltebex.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MNGServer{
	
	private HashMap<String, String> mParams = null;
	private String mServerName, mAdapterName;
	private List<MNGServer> mMngServers = null;
	private int mPriority;


	/**
	 * Stores the given map and list references as they are, so later changes the caller makes to
	 * them show up here.
	 */
	public MNGServer(HashMap<String, String> params, String serverName, String adapterName, int priority, List<MNGServer> mngServers)
	{
		super();
		this.mParams = params;
		this.mServerName = serverName;
		this.mAdapterName = adapterName;
		this.mMngServers = mngServers;
		this.mPriority = priority;
	}
	
	public HashMap<String, String> getParameter(){
		return this.mParams;
	}
	
	public void setParameter(HashMap<String, String> params){
		this.mParams = params;
	}
	
	public String getServerName(){
		return this.mServerName;
	}
	
	public void setServerName(String serverName){
		this.mServerName = serverName;
	}

	public int getPriority()
	{
		return mPriority;
	}
	

	public List<MNGServer> getMngServers()
	{
		return mMngServers;
	}
	
	@Override
	public String toString() {
		
		// A null map gives fixed text instead of failing in the loop below.
		if (this.mParams == null)
		{
			return "params is empty";
		}
		
		String params = "";
		
		// Pairs come out in HashMap iteration order, which is unspecified, so the string order can
		// differ between runs.
		for(Map.Entry<String, String> entry : this.mParams.entrySet()) {
			
			String key = entry.getKey();
			String value = entry.getValue();

			params += " key "+key+" value "+value;
		}
		
		return "MNGServer [params=" + params + ", serverName=" + mServerName
				+ "]";
	}

    public String getAdapterName()
    {
    	// Callers get "" rather than null when no adapter name was given.
    	if (mAdapterName == null)
    	{
    		return "";
    	}
    	
        return mAdapterName;
    }
}
