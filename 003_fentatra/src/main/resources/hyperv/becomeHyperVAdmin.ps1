# Adds the current user to the Hyper-V Administrators group (SID S-1-5-32-578), which Fentatra needs
# to manage its Hyper-V VMs. Asks for administrator rights; sign out and in again afterwards.
param([string]$User = "$env:USERDOMAIN\$env:USERNAME")

$principal = New-Object Security.Principal.WindowsPrincipal([Security.Principal.WindowsIdentity]::GetCurrent())
if (-not $principal.IsInRole([Security.Principal.WindowsBuiltInRole]::Administrator)) {
    Start-Process powershell -Verb RunAs -Wait -ArgumentList "-NoProfile -ExecutionPolicy Bypass -File `"$PSCommandPath`" -User `"$User`""
    exit
}

Add-LocalGroupMember -SID "S-1-5-32-578" -Member $User
Write-Host "$User is now a Hyper-V administrator => sign out and in again, then run Fentatra"
