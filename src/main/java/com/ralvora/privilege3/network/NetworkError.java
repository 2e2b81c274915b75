/*
 * Plain holder that pairs an error identifier with its message; the no-argument constructor leaves
 * errorId null and message empty.
 */
package com.ralvora.privilege3.network;

public class NetworkError {
    public String errorId;
    public String message;
    
    public NetworkError() {
        super();
        
        this.message = "";
    }
    
    public NetworkError(String errorId, String message)
    {
        this.errorId = errorId;
        this.message = message;
    }
}
