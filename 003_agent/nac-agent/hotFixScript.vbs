' Lists the Windows updates that are not installed and were published more than the grace period
' ago, one KB<id> line each. Usage: cscript //B hotFixScript.vbs <grace period in days>
Option Explicit
Dim graceDays, searchResult, update, i, j
graceDays = 0
If WScript.Arguments.Count > 0 Then graceDays = CLng(WScript.Arguments(0))
Set searchResult = CreateObject("Microsoft.Update.Session").CreateUpdateSearcher().Search("IsInstalled=0")
For i = 0 To searchResult.Updates.Count - 1
    Set update = searchResult.Updates.Item(i)
    If DateDiff("d", update.LastDeploymentChangeTime, Now) > graceDays Then
        For j = 0 To update.KBArticleIDs.Count - 1
            WScript.Echo "KB" & update.KBArticleIDs.Item(j)
        Next
    End If
Next
