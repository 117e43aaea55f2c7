# Enables Hyper-V, which Fentatra runs its local instances on. Asks for administrator rights;
# Windows restarts to finish the installation.
$principal = New-Object Security.Principal.WindowsPrincipal([Security.Principal.WindowsIdentity]::GetCurrent())
if (-not $principal.IsInRole([Security.Principal.WindowsBuiltInRole]::Administrator)) {
    Start-Process powershell -Verb RunAs -Wait -ArgumentList "-NoProfile -ExecutionPolicy Bypass -File `"$PSCommandPath`""
    exit
}

Enable-WindowsOptionalFeature -Online -FeatureName Microsoft-Hyper-V -All
