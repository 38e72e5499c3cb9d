#!/usr/bin/perl
# Metric host_os (CMDB format): the operating system as CMDB instance data, with the list of its
# disk file systems (types of /proc/filesystems not marked nodev) from /proc/mounts.
# Argument: the kernel release.
use strict;
use warnings;
use POSIX ();
use CcrHost;

my $release = $ARGV[0];
my ($sysname, undef, undef, undef, $machine) = POSIX::uname();
my $name = $sysname;
if (open(my $fh, '<', '/etc/os-release')) {
    while (<$fh>) { $name = $1 if /^PRETTY_NAME="?([^"\n]*)"?/; }
    close($fh);
}
my %nodev;
if (open(my $fh, '<', '/proc/filesystems')) {
    while (<$fh>) { $nodev{$1} = 1 if /^nodev\s+(\S+)/; }
    close($fh);
}
my @fs;
if (open(my $fh, '<', '/proc/mounts')) {
    while (<$fh>) {
        my ($device, $mount, $type) = split;
        push @fs, [$mount, $type, $device] if defined $type && !$nodev{$type};
    }
    close($fh);
}

sub prop { return '<PROPERTYVALUE PROPERTY="' . $_[0] . '">' . xml_escape($_[1]) . "</PROPERTYVALUE>\n" }

print "<DATA>\n<INSTANCES PACKAGE_NAME=\"host\" TYPE_NAME=\"OperatingSystem\">\n<INSTANCE>\n",
      prop('name', $name), prop('release', $release), prop('architecture', $machine),
      "<PROPERTYVALUE PROPERTY=\"file_systems\">\n",
      "<LIST PACKAGE_NAME=\"host\" TYPE_NAME=\"FileSystem\" MODEL_TYPE=\"CLASS\">\n";
for my $fs (sort { $a->[0] cmp $b->[0] } @fs) {
    print "<ITEM><INSTANCE>\n", prop('mount_point', $fs->[0]), prop('type', $fs->[1]),
          prop('device', $fs->[2]), "</INSTANCE></ITEM>\n";
}
print "</LIST>\n</PROPERTYVALUE>\n</INSTANCE>\n</INSTANCES>\n</DATA>\n";
