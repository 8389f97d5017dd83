/*
 * Records one outcome as a numeric code, with the success flag worked out from it: a code of zero
 * or below counts as success, above zero as failure. The constructors and every setResult overload
 * apply the same rule. Other results can be attached with Append and read back with GetErrors.
 */
package com.priteria.core;

import java.util.ArrayList;

public class Result
{
    public boolean IsSuccess;
    public boolean IsNoDataFound;
    public int Code;
    public String Description;
    private ArrayList<Result> ResultList = new ArrayList<Result>();

    public Result()
    {
        this.IsSuccess = true;
        this.IsNoDataFound = true;
        this.Code = 0;
        this.Description = "";
    }

    public Result(int code, String description)
    {
        this (code, description, true);
    }

    public Result(int code, String description, boolean isNoDataFound)
    {
        // For example, code 3 gives IsSuccess false and code -1 gives IsSuccess true; description
        // and isNoDataFound are copied either way.
        if (code <= 0)
        {
            this.IsSuccess = true;
            this.IsNoDataFound = isNoDataFound;
            this.Code = code;
            this.Description = description;
        }
        else if (code > 0)
        {
            this.IsSuccess = false;
            this.IsNoDataFound = isNoDataFound;
            this.Code = code;
            this.Description = description;
        }
    }

    public void setResult (int code)
    {
        setResult(code, "");
    }

    public void setResult (int code, String description)
    {
        // Overloads that leave out isNoDataFound pass true.
        setResult(code, true, description);
    }

    public void setResult (int code, boolean isNoDataFound)
    {
        setResult(code, isNoDataFound, "");
    }

    public void setResult(int code, boolean isNoDataFound, String description)
    {
        if (code <= 0)
        {
            this.IsSuccess = true;
        }
        else if (code > 0)
        {
            this.IsSuccess = false;
        }
        this.IsNoDataFound = isNoDataFound;
        this.Code = code;
        this.Description = description;
	}

    public void Append (Result result)
    {
        this.ResultList.add(result);
    }

    public ArrayList<Result> GetErrors()
    {
        // Returns the stored list itself, so changes made by the caller show up in this result.
        return this.ResultList;
    }
}
